// Stand-in for the meeting's signalling server (the real one can't be had).
// Small and working, enough to run the app and its tests against; NOT a production server.
'use strict';

const http = require('http');
const { Server } = require('socket.io');

const env = process.env;
const PORT = Number(env.PORT || 3000);
const HOST = env.HOST || '127.0.0.1';
const MAX_MEETING_MS = Number(env.MAX_MEETING_MS || 2 * 60 * 60 * 1000);
const MAX_PEOPLE = Number(env.MAX_PEOPLE || 3);
const MAX_WRONG = Number(env.MAX_WRONG || 5);
const LOCK_MS = Number(env.LOCK_MS || 300000);
const ICE_SERVERS = JSON.parse(env.ICE_SERVERS || '[{"urls":["stun:127.0.0.1:3478"]}]');
if (!Array.isArray(ICE_SERVERS)) throw new Error('ICE_SERVERS must be a JSON array');

const LOCK_MINUTES = Math.max(1, Math.round(LOCK_MS / 60000));

// room -> { password, members: Map(socketId -> {id, name, clientId}), sharer, timer }
const meetings = new Map();
// room -> { count, lockedUntil }  (kept after a meeting is deleted)
const wrongs = new Map();

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (req.method === 'GET' && path === '/ice') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ iceServers: ICE_SERVERS }));
  } else {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found');
  }
});

const io = new Server(server);

function participants(m) {
  return [...m.members.values()].map((p) => ({ id: p.id, name: p.name, sharing: m.sharer === p.id }));
}

function broadcastParticipants(room) {
  const m = meetings.get(room);
  if (m) io.to(room).emit('participants', participants(m));
}

function freeShare(room, m, id) {
  if (m.sharer !== id) return false;
  m.sharer = null;
  io.to(room).emit('share-stopped', { id });
  return true;
}

// Remove socket `id` from meeting `room` as if it left. keepEmpty: the caller is about to rejoin it.
function removeMember(room, id, keepEmpty = false) {
  const m = meetings.get(room);
  if (!m || !m.members.has(id)) return;
  m.members.delete(id);
  const s = io.sockets.sockets.get(id);
  if (s) {
    s.leave(room);
    s.data.room = null;
  }
  if (m.members.size === 0 && !keepEmpty) {
    clearTimeout(m.timer);
    meetings.delete(room);
    return;
  }
  io.to(room).emit('peer-left', { id });
  freeShare(room, m, id);
  broadcastParticipants(room);
}

function closeMeeting(room) {
  const m = meetings.get(room);
  if (!m) return;
  io.to(room).emit('meeting-closed');
  for (const id of m.members.keys()) {
    const s = io.sockets.sockets.get(id);
    if (s) {
      s.leave(room);
      s.data.room = null;
    }
  }
  meetings.delete(room);
}

// Returns an error reason, or null when the join may go ahead.
function checkJoin(socket, room, password, clientId) {
  if (typeof room !== 'string' || !/^\d{6}$/.test(room)) return '会议号必须是 6 位数字';
  if (!password) return '请输入会议密码';
  const lockReason = `密码错误太多次，该会议号已锁定 ${LOCK_MINUTES} 分钟`;
  const w = wrongs.get(room);
  if (w && w.lockedUntil > Date.now()) return lockReason;
  const m = meetings.get(room);
  if (!m) return null;
  if (m.password !== password) {
    const entry = w || { count: 0, lockedUntil: 0 };
    entry.count += 1;
    wrongs.set(room, entry);
    if (entry.count >= MAX_WRONG) {
      entry.count = 0;
      entry.lockedUntil = Date.now() + LOCK_MS;
      return lockReason;
    }
    return '会议密码错误';
  }
  const others = [...m.members.values()].filter((p) => p.id !== socket.id && !(clientId && p.clientId === clientId));
  if (others.length >= MAX_PEOPLE) return `会议人数已满（最多 ${MAX_PEOPLE} 人）`;
  return null;
}

io.on('connection', (socket) => {
  socket.data.room = null;
  const current = () => {
    const room = socket.data.room;
    const m = room && meetings.get(room);
    return m ? { room, m } : null;
  };

  socket.on('join', (p) => {
    const { room, password, clientId } = p || {};
    const name = String((p && p.name) || '').trim().slice(0, 40) || '匿名';
    const reason = checkJoin(socket, room, password ? String(password) : '', clientId);
    if (reason) return socket.emit('join-error', { reason });
    wrongs.delete(room);

    if (socket.data.room) removeMember(socket.data.room, socket.id, socket.data.room === room);
    let m = meetings.get(room);
    if (m && clientId) {
      for (const old of [...m.members.values()]) {
        if (old.clientId === clientId) removeMember(room, old.id, true);
      }
    }
    if (!m) {
      m = { password: String(password), members: new Map(), sharer: null };
      m.timer = setTimeout(() => closeMeeting(room), MAX_MEETING_MS);
      meetings.set(room, m);
    }

    const peers = [...m.members.values()].map(({ id, name: n }) => ({ id, name: n }));
    m.members.set(socket.id, { id: socket.id, name, clientId: clientId || null });
    socket.data.room = room;
    socket.join(room);
    socket.emit('joined', { selfId: socket.id, peers, sharer: m.sharer });
    socket.to(room).emit('peer-joined', { id: socket.id, name });
    broadcastParticipants(room);
  });

  socket.on('leave', () => {
    if (socket.data.room) removeMember(socket.data.room, socket.id);
  });

  for (const type of ['offer', 'answer', 'ice']) {
    const field = type === 'ice' ? 'candidate' : 'sdp';
    socket.on(type, (p) => {
      const cur = current();
      if (!cur || !p || p.to === socket.id || !cur.m.members.has(p.to)) return;
      io.to(p.to).emit(type, { from: socket.id, [field]: p[field] });
    });
  }

  socket.on('chat', (p) => {
    const cur = current();
    const text = p && typeof p.text === 'string' ? p.text : '';
    if (!cur || !text.trim()) return;
    const from = cur.m.members.get(socket.id).name;
    io.to(cur.room).emit('chat', { from, text, ts: new Date().toISOString() });
  });

  socket.on('share-request', () => {
    const cur = current();
    if (!cur) return;
    const { room, m } = cur;
    if (m.sharer === socket.id) return socket.emit('share-granted');
    if (m.sharer) {
      const holder = m.members.get(m.sharer);
      return socket.emit('share-denied', { reason: `${holder ? holder.name : '其他人'} 正在共享屏幕` });
    }
    m.sharer = socket.id;
    socket.emit('share-granted');
    io.to(room).emit('share-started', { id: socket.id, name: m.members.get(socket.id).name });
    broadcastParticipants(room);
  });

  socket.on('share-release', () => {
    const cur = current();
    if (cur && freeShare(cur.room, cur.m, socket.id)) broadcastParticipants(cur.room);
  });

  socket.on('disconnect', () => {
    if (socket.data.room) removeMember(socket.data.room, socket.id);
  });
});

function shutdown() {
  io.disconnectSockets(true);
  server.close();
  setTimeout(() => process.exit(0), 300).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(PORT, HOST, () => {
  console.log(`signal server listening on http://${HOST}:${PORT}`);
});
