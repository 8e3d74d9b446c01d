// Runs print-adapter.js against a plain stand-in window and taquillaShell.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/print-adapter.js'), 'utf8');

function pageWith(body) {
  const posted = [];
  const window = { document: { body }, taquillaShell: { postMessage: (m) => posted.push(m) } };
  vm.runInNewContext(script, { window });
  return { window, posted };
}

test('window.print posts the visible text as one print message', () => {
  const { window, posted } = pageWith({ innerText: 'Fila 3\nButaca 7' });
  window.print();
  assert.deepStrictEqual(posted.map((m) => typeof m), ['string']);
  assert.deepStrictEqual(JSON.parse(posted[0]), { action: 'print', data: 'Fila 3\nButaca 7' });
});

test('a page without a body posts empty data', () => {
  const { window, posted } = pageWith(null);
  window.print();
  assert.deepStrictEqual(JSON.parse(posted[0]), { action: 'print', data: '' });
});
