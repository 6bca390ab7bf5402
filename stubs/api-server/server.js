/*
 * Stand-in for the device API that the TV app talks to, for running and testing it on this machine.
 * It serves, on one port of 127.0.0.1, the REST calls of ApiClient (pairing init, pairing status,
 * device config), the socket.io connection of DeviceSocket, and a few operator calls that pair a
 * device, set its panels and revoke it. State lives in memory. Every answer is JSON.
 *
 *   PORT             port to listen on (default 8080)
 *   PAIRING_TTL_SEC  how long a pairing code lives, in seconds (default 600)
 */
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 8080);
const PAIRING_TTL_SEC = Number(process.env.PAIRING_TTL_SEC || 600);

// deviceId -> { deviceId, serialNumber, model, osVersion, token, paired, panels, pairingCode, codeExpiresAt }
const devices = new Map();

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => {
      try {
        resolve(data ? JSON.parse(data) : {});
      } catch (e) {
        reject(e);
      }
    });
    req.on('error', reject);
  });
}

function deviceByToken(token) {
  if (!token) return null;
  for (const d of devices.values()) {
    if (d.token === token) return d;
  }
  return null;
}

function bearer(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return deviceByToken(m && m[1]);
}

function deviceWithLiveCode(code) {
  return [...devices.values()].find((d) => d.pairingCode && d.pairingCode === code && d.codeExpiresAt > Date.now());
}

function newPairingCode() {
  let code;
  do {
    code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  } while (deviceWithLiveCode(code));
  return code;
}

function pairingInit(body) {
  if (!body.serialNumber) return [400, { error: 'serialNumber is required' }];
  let device = [...devices.values()].find((d) => d.serialNumber === body.serialNumber);
  if (!device) {
    device = { deviceId: crypto.randomUUID(), serialNumber: body.serialNumber, token: null, paired: false, panels: null };
    devices.set(device.deviceId, device);
  }
  device.model = body.model;
  device.osVersion = body.osVersion;
  // A revoked device has no token left and gets a new one; a known device keeps its own.
  if (!device.token) device.token = crypto.randomBytes(24).toString('hex');
  device.pairingCode = newPairingCode();
  device.codeExpiresAt = Date.now() + PAIRING_TTL_SEC * 1000;
  console.log(`device ${device.deviceId} (${device.serialNumber}): pairing code ${device.pairingCode}`);
  return [200, {
    deviceId: device.deviceId,
    deviceToken: device.token,
    pairingCode: device.pairingCode,
    expiresAt: new Date(device.codeExpiresAt).toISOString(),
  }];
}

const server = http.createServer(async (req, res) => {
  const path = new URL(req.url, 'http://localhost').pathname;
  let body;
  try {
    body = req.method === 'GET' ? {} : await readJson(req);
  } catch (e) {
    return send(res, 400, { error: 'invalid JSON' });
  }

  if (req.method === 'POST' && path === '/api/v1/devices/pairing/init') {
    return send(res, ...pairingInit(body));
  }
  if (req.method === 'GET' && path === '/api/v1/devices/pairing/status') {
    const d = bearer(req);
    if (!d) return send(res, 401, { error: 'unauthorized' });
    return send(res, 200, { status: d.paired ? 'PAIRED' : 'PENDING_PAIRING' });
  }
  if (req.method === 'GET' && path === '/api/v1/devices/me/config') {
    const d = bearer(req);
    if (!d) return send(res, 401, { error: 'unauthorized' });
    return send(res, 200, d.panels ? { configured: true, panels: d.panels } : { configured: false });
  }

  if (req.method === 'POST' && path === '/admin/pair') {
    const d = deviceWithLiveCode(String(body.pairingCode));
    if (!d) return send(res, 404, { error: 'unknown or expired pairing code' });
    d.paired = true;
    d.pairingCode = null;
    console.log(`device ${d.deviceId} paired`);
    return send(res, 200, { deviceId: d.deviceId });
  }
  const m = /^\/admin\/devices\/([^/]+)\/(panels|revoke)$/.exec(path);
  const d = m && devices.get(m[1]);
  if (m && !d) return send(res, 404, { error: 'unknown device' });
  if (req.method === 'PUT' && m && m[2] === 'panels') {
    if (!Array.isArray(body)) return send(res, 400, { error: 'a JSON array of panels is required' });
    d.panels = body;
    io.to(d.deviceId).emit('config-updated');
    console.log(`device ${d.deviceId}: ${body.length} panel(s) set`);
    return send(res, 200, { deviceId: d.deviceId, panels: d.panels });
  }
  if (req.method === 'POST' && m && m[2] === 'revoke') {
    // The token dies with the revoke; the device pairs again from the start.
    Object.assign(d, { token: null, paired: false, panels: null, pairingCode: null });
    io.in(d.deviceId).disconnectSockets(true);
    console.log(`device ${d.deviceId} revoked`);
    return send(res, 200, { deviceId: d.deviceId, revoked: true });
  }
  return send(res, 404, { error: 'not found' });
});

const io = new Server(server);
io.use((socket, next) => {
  const d = deviceByToken(socket.handshake.auth && socket.handshake.auth.token);
  if (!d) return next(new Error('unauthorized'));
  socket.join(d.deviceId);
  next();
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`device API stand-in listening on http://127.0.0.1:${PORT}`);
});
