// Stand-in for the support chat server (not to be had here), on 127.0.0.1: the REST calls under
// /api and Socket.IO on one port. It keeps messages per bundleId+deviceId, checks every hash with
// the app key of the bundleId, acks a message with {timestamp}, and a control endpoint lets a run
// act as the agent.
//   node chat-server.js --port 0 --app com.example.game=APPKEY[=App Name] ...
// prints "listening <port>" once it accepts connections.
//   POST /control/message {bundleId, deviceId, message, sender, image?, askRating?, chatSurvey?, timestamp?}
//        stores an agent message (source 1) and sends it to the device's socket
//   POST /control/typing  {bundleId, deviceId, accountName}  sends a typing event
//   GET  /control/state[?bundleId&deviceId]  what the server holds
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const apps = {};
let port = 0;
const argv = process.argv.slice(2);
for (let i = 0; i < argv.length; i += 2) {
  if (argv[i] === '--port') port = Number(argv[i + 1]);
  if (argv[i] === '--app') {
    const [bundleId, key, name] = argv[i + 1].split('=');
    apps[bundleId] = { key, appName: name || bundleId, appStoreLink: 'market://details?id=' + bundleId };
  }
}

const devices = {};
function device(bundleId, deviceId) {
  const id = bundleId + '/' + deviceId;
  if (!devices[id]) devices[id] = { messages: [], users: [], socketInfo: [], typing: 0, ratings: [], sockets: new Set() };
  return devices[id];
}

let lastTimestamp = 0;
function nextTimestamp() {
  lastTimestamp = Math.max(Date.now(), lastTimestamp + 1);
  return lastTimestamp;
}

const md5 = (text) => crypto.createHash('md5').update(text, 'utf8').digest('hex');

// hash = md5(the other values in key order, joined, then the app key)
function hashOk(values) {
  const app = apps[values.bundleId];
  if (!app || typeof values.hash !== 'string') return false;
  const joined = Object.keys(values).filter((k) => k !== 'hash').sort().map((k) => String(values[k])).join('');
  return md5(joined + app.key) === values.hash;
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(typeof body === 'string' ? body : JSON.stringify(body));
}

function api(name, q, res) {
  if (!hashOk(q)) return send(res, 403, { error: 'wrong hash' });
  if (name === 'deviceApp/getAppInfo') {
    const app = apps[q.bundleId];
    return send(res, 200, { appName: app.appName, appStoreLink: app.appStoreLink });
  }
  const dev = device(q.bundleId, q.deviceId);
  if (name === 'deviceChat/getNewMessages') {
    const newer = dev.messages.filter((m) => m.timestamp >= Number(q.startTimestamp));
    return send(res, 200, newer.slice(-10));
  }
  if (name === 'deviceChat/getOldMessages') {
    const older = dev.messages.filter((m) => m.timestamp < Number(q.timestamp));
    return send(res, 200, older.slice(-10));
  }
  if (name === 'user/updateUser') {
    dev.users.push(JSON.parse(q.metaData));
    return send(res, 200, { status: 'ok' });
  }
  if (name === 'deviceChat/ratingConversation') {
    const survey = dev.messages.find((m) => m.timestamp === Number(q.messageTime));
    if (survey) survey.chatSurvey = Number(q.chatSurvey);
    dev.ratings.push({ messageTime: Number(q.messageTime), chatSurvey: Number(q.chatSurvey) });
    return send(res, 200, { status: 'ok' });
  }
  send(res, 404, { error: 'no such call' });
}

function control(name, body, q, res) {
  if (name === 'state') {
    const view = (d) => ({ messages: d.messages, users: d.users, socketInfo: d.socketInfo, typing: d.typing, ratings: d.ratings });
    if (q.bundleId) return send(res, 200, view(device(q.bundleId, q.deviceId)));
    const all = {};
    for (const id of Object.keys(devices)) all[id] = view(devices[id]);
    return send(res, 200, all);
  }
  const dev = device(body.bundleId, body.deviceId);
  if (name === 'message') {
    const message = { sid: nextTimestamp(), message: body.message, sender: body.sender, timestamp: body.timestamp || nextTimestamp(), source: 1 };
    for (const k of ['image', 'askRating', 'chatSurvey']) if (body[k] !== undefined) message[k] = body[k];
    dev.messages.push(message);
    dev.messages.sort((a, b) => a.timestamp - b.timestamp);
    for (const socket of dev.sockets) socket.emit('message', message);
    return send(res, 200, message);
  }
  if (name === 'typing') {
    for (const socket of dev.sockets) socket.emit('typing', { accountName: body.accountName, bundleId: body.bundleId, deviceId: body.deviceId });
    return send(res, 200, { status: 'ok' });
  }
  send(res, 404, { error: 'no such control' });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const q = Object.fromEntries(url.searchParams);
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    try {
      if (url.pathname.startsWith('/api/')) return api(url.pathname.slice(5), q, res);
      if (url.pathname.startsWith('/control/')) return control(url.pathname.slice(9), text ? JSON.parse(text) : {}, q, res);
      send(res, 404, { error: 'not found' });
    } catch (e) {
      send(res, 400, { error: String(e) });
    }
  });
});

// photos travel base64-encoded inside the message event
const io = new Server(server, { maxHttpBufferSize: 1e7 });
io.on('connection', (socket) => {
  socket.on('socketInfo', (data) => {
    if (!hashOk(data)) return;
    const dev = device(data.bundleId, data.deviceId);
    dev.sockets.add(socket);
    dev.socketInfo.push(data);
    socket.on('disconnect', () => dev.sockets.delete(socket));
  });
  socket.on('message', (data, ack) => {
    if (!hashOk(data)) return;
    const message = { sid: data.sid, message: data.message, sender: data.userName, timestamp: nextTimestamp(), source: 0 };
    if (data.image) message.image = data.image;
    device(data.bundleId, data.deviceId).messages.push(message);
    if (typeof ack === 'function') ack({ timestamp: message.timestamp });
  });
  socket.on('typing', (data) => {
    if (hashOk(data)) device(data.bundleId, data.deviceId).typing++;
  });
});

server.listen(port, '127.0.0.1', () => console.log('listening ' + server.address().port));
