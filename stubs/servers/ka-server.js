// Stand-in for the Ka log server (not to be had here), on 127.0.0.1. It answers the form posts of
// the session logs and the crash logger:
//   session log (appName, uid, version, hash, log, flight): {"status":"ok"} when
//     hash = md5(md5(uid) + appName + flight + log + uid + version), else Error::0000003
//   crash log (appName, crashLog, version): {"status":"ok"} when all three are there, else Error::0000002
//   node ka-server.js --port 0      prints "listening <port>" once it accepts connections
//   POST /control/fail?times=N      the next N log posts answer HTTP 500
//   GET  /control/state             what it accepted: {sessionLogs: [...], crashLogs: [...]}
'use strict';
const http = require('http');
const crypto = require('crypto');

const argv = process.argv.slice(2);
const port = argv[0] === '--port' ? Number(argv[1]) : 0;
const md5 = (text) => crypto.createHash('md5').update(text, 'utf8').digest('hex');
const accepted = { sessionLogs: [], crashLogs: [] };
let failures = 0;

function answer(post) {
  if ('crashLog' in post) {
    if (!post.appName || !post.crashLog || !post.version) return 'Error::0000002';
    accepted.crashLogs.push(post);
    return '{"status":"ok"}';
  }
  const { appName, uid, version, hash, log, flight } = post;
  if (!uid || hash !== md5(md5(uid) + appName + flight + log + uid + version)) return 'Error::0000003';
  accepted.sessionLogs.push(post);
  return '{"status":"ok"}';
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    if (url.pathname === '/control/state') {
      res.writeHead(200, { 'Content-Type': 'application/json' });
      return res.end(JSON.stringify(accepted));
    }
    if (url.pathname === '/control/fail') {
      failures = Number(url.searchParams.get('times'));
      return res.end('{"status":"ok"}');
    }
    if (failures > 0) {
      failures--;
      res.writeHead(500);
      return res.end('Error::0000001');
    }
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    res.end(answer(Object.fromEntries(new URLSearchParams(text))));
  });
}).listen(port, '127.0.0.1', function () {
  console.log('listening ' + this.address().port);
});
