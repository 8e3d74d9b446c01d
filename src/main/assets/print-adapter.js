// Injected at document start on the app's origin: the page's printing goes to the shell's bridge.
// window.print() posts {"action": "print", "data": the page's visible text} to taquillaShell.
(function (window) {
  window.print = function () {
    var body = window.document.body;
    window.taquillaShell.postMessage(
      JSON.stringify({ action: 'print', data: body ? body.innerText : '' })
    );
  };
})(window);
