// Stand-in for the app's outside servers: the app API (app.example, server.example, apihost.example, api.example,
// app-host.example, bint.dev, game-api.example, service.example, modhub.example, mods-host.example, shop.example),
// the socket.io server (socket.example), the game's public API (api.wotblitz.*), the store page (play.google.com) and
// video thumbnails (img.youtube.com).
// The app's HTTP client sends every request here over plain HTTP with the original host in the Host header.
// Usage: node server.js <port|0>   (prints "listening <port>" as its first stdout line; logs go to stderr)
// Seed data: data.json. Everything else (counters, sessions, archives, images, stats) is computed in memory.
'use strict';
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');
const seed = require('./data.json');

const DAY = 86400000;
const START = Date.now();
const now = () => Date.now();
const cfg = seed.config;
const STAFF = ['Developer', 'Administrator', 'Moderator', 'ModMaker'];
const MOD_MAKERS = ['Developer', 'Administrator', 'ModMaker'];

// ---------------------------------------------------------------------------------------------
// State built from the seed data

const users = seed.users.map(u => ({
    ...u,
    registeredAt: START - u.registeredDaysAgo * DAY, lastAuthAt: START - u.lastAuthDaysAgo * DAY,
    lastActiveAt: START - u.lastActiveDaysAgo * DAY, lastBattleAt: START - u.lastBattleDaysAgo * DAY,
    lastUpdated: START - u.lastAuthDaysAgo * DAY
}));
const userById = id => users.find(u => u.accountId === Number(id));
const sessions = new Map(seed.sessions.map(s => [s.id, { accountId: s.accountId, expiresAt: START + s.expiresInDays * DAY }]));
const sections = seed.sections;
const mods = seed.mods.map(m => ({
    ...m, createdAt: START - m.createdDaysAgo * DAY, updatedAt: START - m.updatedDaysAgo * DAY,
    votes: new Map(), viewers: new Set(), archive: null
}));
const modById = id => mods.find(m => m.id === Number(id));
const modsLog = seed.modsLog.map(l => ({ ...l, createdAt: START - l.daysAgo * DAY }));
const chat = seed.chat.map(c => ({ ...c, room: c.room || null, createdAt: START - c.minutesAgo * 60000, ip: userById(c.accountId).ip }));
const store = { ...seed.store };          // package id -> published version
const events = [];                        // {type: 'view'|'install', at} for the "last N days" figures
const downloadRequests = new Map();       // accountId -> {itemId, createdAt, wait}
const uploadedImages = new Map();         // file name -> {type, data}
const pendingArchives = new Map();        // accountId -> uploaded tar.gz waiting for mods/add or mods/edit
const battles = new Map();                // accountId -> Map(accountId -> platoon number) from the last stats request
const crashes = [];
let downloadRate = 0;                     // bytes a second the download host sends archives at; 0: at once
const purchaseChecks = [];

// ---------------------------------------------------------------------------------------------
// Helpers

const isPremium = u => u.premium > now();
const hasRole = (u, roles) => u.roles.some(r => roles.includes(r));

/** Finds the session of a request or socket; `update` prolongs it (user/data?update=true). */
function auth(sid, update) {
    const s = sid && sessions.get(sid);
    if (!s) return { error: 'SESSION_NOT_EXISTS' };
    if (s.expiresAt < now()) return { error: update ? 'SESSION_PROLONGATE_FAILED' : 'SESSION_HAS_EXPIRED' };
    const user = userById(s.accountId);
    user.lastActiveAt = now();
    if (update) {
        s.expiresAt = now() + cfg.sessionDays * DAY;
        user.lastUpdated = now();
    }
    return { user };
}

/** Player statistics in the shape the overlay and chat rows read (numbers as strings). */
function statsOf(u, tankId) {
    const s = u ? u.stats : {};
    const stats = { clan_tag: u && u.clan ? u.clan.tag : '' };
    for (const k of ['battles', 'bint_winrate', 'bint_damage', 'bint_eff', 'bint_wn6', 'bint_wn7', 'bint_wn8']) stats[k] = String(s[k] || 0);
    if (u && u.tanks && tankId && u.tanks[tankId] !== undefined) stats.tank = { tank_id: Number(tankId), bint_winrate: u.tanks[tankId] };
    return stats;
}

function compareVersions(a, b) {
    const x = String(a || '').split('.').map(Number), y = String(b || '').split('.').map(Number);
    for (let i = 0; i < Math.max(x.length, y.length); i++) {
        const d = (x[i] || 0) - (y[i] || 0);
        if (d) return d > 0 ? 1 : -1;
    }
    return 0;
}

/** Section JSON with the ancestor path ("1,5") and the number of mods placed directly in it. */
function sectionJson(s) {
    const path = [];
    for (let p = s.parent; p; p = sections.find(x => x.id === p).parent) path.unshift(p);
    return {
        id: s.id, parent: s.parent, game: 'wotb', parent_sections_ids: path.length ? path.join(',') : null, position: s.position,
        name: s.name, desc_small: s.desc_small, desc_full: s.desc_full, icon: `https://app.example/images/sections/${s.id}.png`,
        mods_count: mods.filter(m => m.section === s.id).length
    };
}

const LINK_KEYS = ['bint_forum', 'wotb_forum', 'vk', 'facebook', 'reddit', '4pda'];

/** Mod JSON as the app reads it; user-specific fields for `user`. */
function modJson(m, user) {
    const owner = userById(m.owner);
    const links = {};
    for (const k of LINK_KEYS) links[k] = (m.links && m.links[k]) || '';
    const json = {
        id: m.id, game: 'wotb', section: m.section, version: m.version, compatibility: m.compatibility,
        author: { name: m.author || '' }, owner: { account_id: m.owner, nickname: owner ? owner.nickname : '' },
        name: m.name, desc: m.desc, images: m.images || [], links,
        counter_of_views: m.counter_of_views || 0, counter_of_likes: m.counter_of_likes || 0, counter_of_dislikes: m.counter_of_dislikes || 0,
        counter_of_comments: chat.filter(c => c.channel === 'mod' && c.room === String(m.id)).length,
        counter_of_installations: m.counter_of_installations || 0, counter_of_deletions: m.counter_of_deletions || 0,
        user_like: user && m.votes.has(user.accountId) ? m.votes.get(user.accountId) : -1,
        has_viewed_by_user: !!user && m.viewers.has(user.accountId),
        requiredWaitingTime: m.requiredWaitingTime === undefined ? cfg.requiredWaitingTime : m.requiredWaitingTime,
        is_premium: !!m.is_premium, is_blocked: false, archive_length: archiveOf(m).length,
        created_at: m.createdAt, updated_at: m.updatedAt, deleted_at: 0
    };
    if (m.videos && m.videos.length) json.videos = m.videos;
    if (m.install_options) json.install_options = m.install_options;
    return json;
}

/** Lists mods by ids, section or search text, newest update first, paged. */
function listMods(q, user) {
    let list = mods.slice().sort((a, b) => b.updatedAt - a.updatedAt);
    if (q.ids !== undefined) {
        const ids = String(q.ids).split(',').map(Number);
        list = ids.map(modById).filter(Boolean);
    } else if (q.parent_sections_ids) {            // socket form: the path of the chosen section, that section and below
        const id = Number(String(q.parent_sections_ids).split(',').pop());
        list = list.filter(m => m.section === id || (sectionJson(sections.find(s => s.id === m.section)).parent_sections_ids || '').split(',').includes(String(id)));
    } else if (q.section !== undefined) {
        list = list.filter(m => m.section === Number(q.section));
    }
    if (q.search) {
        const text = String(q.search).toLowerCase();
        list = list.filter(m => JSON.stringify([m.name, m.desc, m.author]).toLowerCase().includes(text));
    }
    const limit = Math.min(Math.max(Number(q.limit || q.result_count) || 10, 1), 100), page = Math.max(Number(q.page) || 1, 1);
    const data = list.slice((page - 1) * limit, page * limit).map(m => modJson(m, user));
    return { status: 'ok', meta: { total: list.length, count: data.length, page, limit }, data };
}

function chatJson(c) {
    const u = userById(c.accountId);
    return {
        id: c.id, channel: c.channel, room: c.room, owner: c.accountId, ownerId: c.accountId, nickname: u.nickname, roles: u.roles,
        premium: u.premium, userAgent: c.userAgent, ip: c.ip, ipAddress: c.ip, createdAt: Math.floor(c.createdAt / 1000),
        message: c.message, stats: statsOf(u)
    };
}

const chatRoom = (channel, room) => 'chat-' + channel + (room ? '-' + room : '');

// ---------------------------------------------------------------------------------------------
// Archives (tar.gz written here) and images (PNG written here)

/** A ustar archive of {path: text}; every parent directory gets its own entry before its files. */
function tar(files) {
    const blocks = [], dirs = new Set();
    const header = (name, size, type) => {
        const h = Buffer.alloc(512);
        h.write(name, 0, 100);
        h.write(type === '5' ? '0000755\0' : '0000644\0', 100);
        h.write('0000000\0', 108);
        h.write('0000000\0', 116);
        h.write(size.toString(8).padStart(11, '0') + '\0', 124);
        h.write(Math.floor(START / 1000).toString(8).padStart(11, '0') + '\0', 136);
        h.write('        ', 148);
        h.write(type, 156);
        h.write('ustar\0' + '00', 257);
        let sum = 0;
        for (const b of h) sum += b;
        h.write(sum.toString(8).padStart(6, '0') + '\0 ', 148);
        blocks.push(h);
    };
    for (const path of Object.keys(files).sort()) {
        const parts = path.split('/');
        for (let i = 1; i < parts.length; i++) {
            const dir = parts.slice(0, i).join('/') + '/';
            if (!dirs.has(dir)) {
                dirs.add(dir);
                header(dir, 0, '5');
            }
        }
        const data = Buffer.from(files[path]);
        header(path, data.length, '0');
        blocks.push(data, Buffer.alloc((512 - data.length % 512) % 512));
    }
    blocks.push(Buffer.alloc(1024));
    return Buffer.concat(blocks);
}

const archiveOf = m => m.archive || (m.archive = zlib.gzipSync(tar(m.files || {})));

function png(name) {
    const hash = crypto.createHash('md5').update(name).digest();
    const w = 160, h = 90, row = Buffer.alloc(1 + w * 3);
    for (let x = 0; x < w; x++) hash.copy(row, 1 + x * 3, x < w / 2 ? 0 : 3, x < w / 2 ? 3 : 6);   // two colour halves
    const chunk = (type, data) => {
        const len = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
        len.writeUInt32BE(data.length);
        crc.writeUInt32BE(zlib.crc32(body));
        return Buffer.concat([len, body, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr.set([8, 2, 0, 0, 0], 8);
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---------------------------------------------------------------------------------------------
// HTTP

function multipart(buf, type) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type || '');
    const parts = [];
    if (!m) return parts;
    const boundary = Buffer.from('--' + (m[1] || m[2]));
    for (let pos = buf.indexOf(boundary); pos !== -1;) {
        const start = pos + boundary.length, next = buf.indexOf(boundary, start);
        if (next === -1) break;
        const part = buf.subarray(start + 2, next - 2), sep = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, sep).toString();
        const disp = /name="([^"]*)"(?:;\s*filename="([^"]*)")?/i.exec(head) || [];
        parts.push({ name: disp[1], filename: disp[2], type: (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1], data: part.subarray(sep + 4) });
        pos = next;
    }
    return parts;
}

/** Form or JSON fields of a request body. */
function fields(ctx) {
    const type = ctx.req.headers['content-type'] || '';
    if (type.includes('json')) {
        try { return JSON.parse(ctx.body.toString()); } catch (e) { return {}; }
    }
    return Object.fromEntries(new URLSearchParams(ctx.body.toString()));
}

/** Wraps a handler that needs a signed-in user: answers the session error otherwise. */
const signedIn = handler => ctx => {
    const a = auth(ctx.req.headers['session-id']);
    return a.error ? { status: 'error', message: a.error } : handler(ctx, a.user);
};

const storePage = version => '<!DOCTYPE html><html><head><title>Store</title></head><body><div class="details">'
    + '<div><div class="a">Updated</div><span class="htlgb"><div class="b"><span class="htlgb">' + new Date(START).toDateString() + '</span></div></span></div>'
    + '<div><div class="a">Current Version</div><span class="htlgb"><div class="b"><span class="htlgb">' + version + '</span></div></span></div>'
    + '<div><div class="a">Requires Android</div><span class="htlgb"><div class="b"><span class="htlgb">4.4 and up</span></div></span></div>'
    + '</div></body></html>';

const html = text => ({ raw: '<!DOCTYPE html><html><body><p>' + text + '</p></body></html>', type: 'text/html; charset=utf-8' });

// [method, path regex, handler(ctx) -> JSON value | {raw, type} | {redirect} | {status: 404...}]
const routes = [
    // Store page read by MainActivity / BlitzOverlayActivity for the published version.
    ['GET', /^\/store\/apps\/details$/, ctx => store[ctx.query.id]
        ? { raw: storePage(store[ctx.query.id]), type: 'text/html; charset=utf-8' } : { code: 404, ...html('Not found') }],

    // Sign-in: the game's login is skipped; the region's first user (or ?nickname=) is signed in.
    ['GET', /^\/api\/v3\/auth\/wg$/, ctx => {
        const nick = (ctx.query.nickname || '').toLowerCase();
        const u = users.find(x => x.region === ctx.query.region && (!nick || x.nickname.toLowerCase() === nick));
        const success = 'https://app.example/api/v3/auth/wg/success?';
        if (!u) return { redirect: success + 'sid=' };
        if (u.banned) return { redirect: success + 'banned=' + encodeURIComponent(u.banned) };
        const sid = u.region + '-' + crypto.randomBytes(12).toString('hex');
        sessions.set(sid, { accountId: u.accountId, expiresAt: now() + cfg.sessionDays * DAY });
        u.lastAuthAt = u.lastUpdated = now();
        return { redirect: success + 'sid=' + sid };
    }],
    ['GET', /^\/api\/v3\/auth\/wg\/success$/, () => html('Signed in. Return to the app.')],

    ['GET', /^\/api\/v3\/user\/data$/, ctx => {
        const a = auth(ctx.req.headers['session-id'], ctx.query.update === 'true');
        if (a.error) return { status: 'error', message: a.error };
        const u = a.user, data = { accountId: u.accountId, nickname: u.nickname, region: u.region, roles: u.roles, premium: u.premium, lastUpdated: u.lastUpdated };
        if (ctx.query.withApiData === 'true') data.apiData = {
            account: { account_id: u.accountId, nickname: u.nickname, created_at: Math.floor(u.registeredAt / 1000), statistics: { all: { battles: u.stats.battles } } },
            clans: { accountinfo: { account_id: u.accountId, clan: u.clan ? { tag: u.clan.tag, name: u.clan.name } : null } }
        };
        return { status: 'ok', data };
    }],

    ['GET', /^\/api\/v3\/app\/stats$/, ctx => {
        const since = now() - (Number(ctx.query.days) || 30) * DAY;
        const count = (list, key) => list.filter(x => x[key] >= since).length;
        const sum = key => mods.reduce((n, m) => n + (m[key] || 0), 0);
        const modChat = chat.filter(c => c.channel === 'mod');
        const players = users.filter(u => u.stats.battles > 0);
        return {
            total_users: users.length, new_users: count(users, 'registeredAt'), last_auth_users: count(users, 'lastAuthAt'), last_active_users: count(users, 'lastActiveAt'),
            total_mods_comments: modChat.length, last_mods_comments: count(modChat, 'createdAt'),
            total_mods_installs: sum('counter_of_installations'), last_mods_installs: count(events.filter(e => e.type === 'install'), 'at'),
            total_mods_views: sum('counter_of_views'), last_mods_views: count(events.filter(e => e.type === 'view'), 'at'),
            total_players: players.length, last_players: count(players, 'lastBattleAt'),
            total_chat_messages: chat.length, last_chat_messages: count(chat, 'createdAt')
        };
    }],
    // Licence check: no key is valid.
    ['POST', /^\/api\/v3\/app\/checkPlatinumKey$/, () => ({ status: 0, message: 'KEY_NOT_FOUND' })],
    ['GET', /^\/api\/v3\/app\/loosePlatinumKeysCount$/, () => ({ status: 'ok', count: cfg.platinumKeysLeft })],
    ['POST', /^\/api\/v3\/app\/crash$/, ctx => {
        const f = fields(ctx);
        crashes.push({ deviceInfo: f.deviceInfo || '', stackTrace: f.stackTrace || '', at: now() });
        return { status: 'ok' };
    }],
    // Billing: nothing is ever paid here.
    ['POST', /^\/api\/v3\/purchase\/googlePlay$/, signedIn((ctx, user) => {
        const f = fields(ctx);
        purchaseChecks.push({ accountId: user.accountId, productId: f.productId, token: f.token });
        return { status: 'error', message: 'PURCHASE_NOT_PAID' };
    })],

    ['GET', /^\/api\/v3\/mods\/sections$/, () => sections.map(sectionJson)],
    ['GET', /^\/api\/v3\/mods\/stats$/, () => ({
        modsCount: mods.length, modsViews: mods.reduce((n, m) => n + (m.counter_of_views || 0), 0),
        modsInstalls: mods.reduce((n, m) => n + (m.counter_of_installations || 0), 0)
    })],
    ['GET', /^\/api\/v3\/mods\/logs$/, () => ({
        status: 'ok', data: modsLog.slice().sort((a, b) => b.createdAt - a.createdAt).map(l => ({
            id: l.id, game: 'wotb', itemId: l.itemId, decor: l.decor, message: l.message, nickname: userById(l.accountId).nickname, createdAt: l.createdAt
        }))
    })],
    ['GET', /^\/api\/v3\/mods$/, signedIn((ctx, user) => listMods(ctx.query, user))],
    ['GET', /^\/api\/v3\/mods\/stats\/(views|likes|installs)$/, signedIn((ctx, user) => {
        const m = modById(ctx.query.itemId), acc = user.accountId, value = Number(ctx.query.value);
        if (!m) return { status: 'error', message: 'MOD_NOT_EXISTS' };
        switch (ctx.params[1]) {
            case 'views':
                if (!m.viewers.has(acc)) {
                    m.viewers.add(acc);
                    m.counter_of_views = (m.counter_of_views || 0) + 1;
                    events.push({ type: 'view', at: now() });
                }
                return { status: 'ok', counter_of_views: m.counter_of_views };
            case 'likes': {                                   // 1 like, 0 dislike, -1 take the vote back
                if (![-1, 0, 1].includes(value) || ctx.query.value === undefined) return { status: 'error', message: 'WRONG_VALUE' };
                const prev = m.votes.has(acc) ? m.votes.get(acc) : -1;
                if (prev === 1) m.counter_of_likes--;
                if (prev === 0) m.counter_of_dislikes--;
                if (value === 1) m.counter_of_likes = (m.counter_of_likes || 0) + 1;
                if (value === 0) m.counter_of_dislikes = (m.counter_of_dislikes || 0) + 1;
                if (value === -1) m.votes.delete(acc); else m.votes.set(acc, value);
                return { status: 'ok', counter_of_likes: m.counter_of_likes || 0, counter_of_dislikes: m.counter_of_dislikes || 0, user_like: value };
            }
            default:                                          // installs: 1 installed, 0 removed
                if (value === 1) {
                    m.counter_of_installations = (m.counter_of_installations || 0) + 1;
                    events.push({ type: 'install', at: now() });
                } else if (value === 0 && ctx.query.value !== undefined) {
                    m.counter_of_installations = Math.max(0, (m.counter_of_installations || 0) - 1);
                    m.counter_of_deletions = (m.counter_of_deletions || 0) + 1;
                } else return { status: 'error', message: 'WRONG_VALUE' };
                return { status: 'ok', counter_of_installations: m.counter_of_installations, counter_of_deletions: m.counter_of_deletions };
        }
    })],
    // Download-request gate: one request per user; the archive is meant to be fetched after its waiting time.
    ['GET', /^\/api\/v3\/mods\/downloadRequest\/(get|registration|change)$/, signedIn((ctx, user) => {
        const m = modById(ctx.query.itemId), acc = user.accountId, r = downloadRequests.get(acc);
        if (!m) return { status: 'error', message: 'MOD_NOT_EXISTS' };
        const left = x => Math.max(0, x.createdAt + x.wait - now());
        const exists = x => ({ status: 'exists', data: { game: 'wotb', itemId: x.itemId, createdAt: x.createdAt }, requiredWaitingTime: left(x) });
        const action = ctx.params[1];
        if (action === 'get') return r ? exists(r) : { status: 'empty' };
        if (r && r.itemId === m.id) return action === 'registration' ? exists(r) : { status: 'ok', requiredWaitingTime: left(r) };
        if (r && action === 'registration' && modById(r.itemId)) return { status: 'conflict', mod: modJson(modById(r.itemId), user), requiredWaitingTime: left(r) };
        const wait = isPremium(user) ? 0 : modJson(m, user).requiredWaitingTime;
        downloadRequests.set(acc, { itemId: m.id, createdAt: now(), wait });
        return { status: 'ok', requiredWaitingTime: wait };
    })],
    ['GET', /^\/api\/v3\/mods\/download\/(\d+)$/, ctx => {
        const m = modById(ctx.params[1]);
        return m ? { raw: archiveOf(m), type: 'application/x-gzip', rate: downloadRate } : { code: 404, ...html('Not found') };
    }],

    // Moderation chain: images, archive, mod JSON, dev log.
    ['POST', /^\/api\/v3\/upload\/wotb\/mod\/images$/, signedIn(ctx => {
        const names = [];
        for (const p of multipart(ctx.body, ctx.req.headers['content-type'])) if (p.name === 'images' && p.filename) {
            uploadedImages.set(p.filename, { type: p.type || 'image/png', data: Buffer.from(p.data) });
            names.push(p.filename);
        }
        return names;
    })],
    ['POST', /^\/api\/v3\/upload\/wotb\/mod$/, signedIn((ctx, user) => {
        const p = multipart(ctx.body, ctx.req.headers['content-type']).find(x => x.name === 'mod');
        if (!p || p.data[0] !== 0x1f || p.data[1] !== 0x8b) return { status: 'error', message: 'NOT_GZIP' };
        pendingArchives.set(user.accountId, Buffer.from(p.data));
        return { status: 'ok', length: p.data.length };
    })],
    ['POST', /^\/api\/v3\/mods\/(add|edit\/(\d+))$/, signedIn((ctx, user) => {
        const d = fields(ctx), editing = ctx.params[2] !== undefined;
        let m = editing ? modById(ctx.params[2]) : null;
        if (editing && !m) return { status: 'error', message: 'MOD_NOT_EXISTS' };
        if (editing ? !(m.owner === user.accountId || hasRole(user, ['Developer', 'Administrator'])) : !hasRole(user, MOD_MAKERS))
            return { status: 'error', message: 'ACCESS_DENIED' };
        if (!sections.some(s => s.id === Number(d.section))) return { status: 'error', message: 'SECTION_NOT_EXISTS' };
        if (!d.name || !d.version) return { status: 'error', message: 'WRONG_DATA' };
        // A new archive needs a raised version, as the app asks; an edit of the data alone keeps it.
        if (editing && pendingArchives.has(user.accountId) && compareVersions(d.version, m.version) !== 1) return { status: 'error', message: 'VERSION_NOT_RAISED' };
        if (!editing) {
            m = { id: Math.max(...mods.map(x => x.id)) + 1, owner: user.accountId, createdAt: now(), votes: new Map(), viewers: new Set(), archive: null, files: {} };
            mods.push(m);
        }
        Object.assign(m, {
            section: Number(d.section), version: d.version, compatibility: d.compatibility || '', author: d.author ? d.author.name : '',
            name: d.name, desc: d.desc, images: d.images || [], videos: d.videos || [], install_options: d.install_options, links: d.links, updatedAt: now()
        });
        if (pendingArchives.has(user.accountId)) {
            m.archive = pendingArchives.get(user.accountId);
            pendingArchives.delete(user.accountId);
        }
        return { status: 'ok', id: m.id };
    })],
    ['POST', /^\/api\/v3\/mods\/devLog$/, signedIn((ctx, user) => {
        const d = fields(ctx);
        if (!modById(d.itemId) || !d.message) return { status: 'error', message: 'WRONG_DATA' };
        const id = Math.max(0, ...modsLog.map(l => l.id)) + 1;
        modsLog.push({ id, itemId: Number(d.itemId), decor: Number(d.decor) || 0, accountId: user.accountId, message: d.message, createdAt: now() });
        return { status: 'ok', id };
    })],
    // Mod images (uploaded ones, else a generated picture), section icons.
    ['GET', /^\/images\/(.+)$/, ctx => {
        const name = ctx.params[1].split('/').pop(), up = uploadedImages.get(name);
        return up ? { raw: up.data, type: up.type } : { raw: png(name), type: 'image/png' };
    }],
    // Video thumbnails (img.youtube.com/vi/<id>/<file>): a generated picture.
    ['GET', /^\/vi\/([^/]+)\/[^/]+$/, ctx => ({ raw: png(ctx.params[1]), type: 'image/png' })],

    // Chats: pages of chatPageSize, page 1 = the newest; each page newest first.
    ['GET', /^\/api\/v3\/chat\/history$/, signedIn(ctx => {
        const q = ctx.query, size = cfg.chatPageSize, page = Math.max(Number(q.page) || 1, 1);
        const list = chat.filter(c => c.channel === q.channel && c.room === (q.room || null)).sort((a, b) => b.createdAt - a.createdAt);
        const data = list.slice((page - 1) * size, page * size).map(chatJson);
        return { status: 'ok', meta: { total: list.length, count: data.length, page }, data };
    })],
    ['POST', /^\/api\/v3\/chat\/deleteMessage$/, signedIn((ctx, user) => {
        const i = chat.findIndex(c => c.id === Number(fields(ctx).id));
        if (!hasRole(user, STAFF)) return { status: 'error', message: 'ACCESS_DENIED' };
        if (i < 0) return { status: 'error', message: 'MESSAGE_NOT_EXISTS' };
        const [c] = chat.splice(i, 1);
        for (const s of online) if (s.rooms.has(chatRoom(c.channel, c.room))) s.emit('remove-message', { id: c.id });
        return { status: 'ok' };
    })],

    // Game data and the game's public account search.
    ['GET', /^\/tanks\/tanks\.json$/, () => seed.tanks],
    ['GET', /^\/maps\/maps\.json$/, () => seed.maps],
    ['GET', /^\/wotb\/account\/list\/?$/, ctx => {
        const m = /^api\.wotblitz\.(\w+)/.exec(ctx.host), region = m && (m[1] === 'com' ? 'na' : m[1]);
        const names = String(ctx.query.search || '').toLowerCase().split(',');
        const data = users.filter(u => (!region || u.region === region) && names.includes(u.nickname.toLowerCase()))
            .map(u => ({ nickname: u.nickname, account_id: u.accountId }));
        return { status: 'ok', meta: { count: data.length }, data };
    }],
    ['GET', /^\/wotb\/([\w.-]+)\.apk$/, ctx => {
        const head = Buffer.from('Stand-in game package ' + ctx.params[1] + '\n');
        return { raw: Buffer.concat([head, Buffer.alloc(64 * 1024 - head.length, 0x2e)]), type: 'application/vnd.android.package-archive' };
    }],
    // Battle overlay stats: premium only; records who is in the battle for the battle chats and voice.
    ['POST', /^\/api\/v3\/wotb\/getPlayerStats$/, signedIn((ctx, user) => {
        if (!isPremium(user)) return { status: 'premium_required' };
        const list = fields(ctx);
        if (!Array.isArray(list)) return { status: 'error', message: 'WRONG_DATA' };
        const battle = new Map(list.map(p => [Number(p.account_id), p.platoon ? Number(p.platoon.number) || 0 : 0]));
        if (!battle.has(user.accountId)) battle.set(user.accountId, 0);
        battles.set(user.accountId, battle);
        user.lastBattleAt = now();
        const players = list.map(p => {
            const u = userById(p.account_id);
            if (u) u.lastBattleAt = now();
            const out = { account_id: Number(p.account_id), nickname: u ? u.nickname : String(p.nickname), tank_id: Number(p.tank_id) || 0, stats: statsOf(u, p.tank_id) };
            if (p.platoon) out.platoon = { number: Number(p.platoon.number) || 0 };
            return out;
        });
        // Socket side: online state of each app user in the battle, or "not_real_user" when the scan lacks the user.
        const mine = [...online].filter(s => s.data.user.accountId === user.accountId);
        const push = o => mine.forEach(s => s.emit('get_stats', Buffer.from(JSON.stringify(o))));
        if (!list.some(p => Number(p.account_id) === user.accountId)) push({ status: 'not_real_user' });
        else for (const p of players) if (userById(p.account_id)) push({
            status: 'ok', data: { nickname: p.nickname, online: [...online].some(s => s.data.user.accountId === p.account_id), ...(p.platoon ? { platoon: p.platoon } : {}), stats: p.stats }
        });
        return { status: 'ok', players };
    })],

    // TEST-ONLY endpoints: used by tests alone, never by the app. The only way to give a user premium.
    ['POST', /^\/test\/premium$/, ctx => {            // {session, premium: expiry epoch ms}
        const f = fields(ctx), a = auth(f.session);
        if (a.error) return { status: 'error', message: a.error };
        a.user.premium = Number(f.premium) || 0;
        return { status: 'ok', accountId: a.user.accountId, premium: a.user.premium };
    }],
    ['POST', /^\/test\/store-version$/, ctx => {      // {version, id (default: the app's package)}
        const f = fields(ctx);
        store[f.id || 'gcd.bint'] = String(f.version);
        return { status: 'ok', store };
    }],
    ['GET', /^\/test\/crashes$/, () => crashes],      // the crash reports received so far
    ['GET', /^\/test\/purchase-checks$/, () => purchaseChecks], // the purchase tokens the app sent for checking
    ['POST', /^\/test\/download-rate$/, ctx => {     // {rate}: archives are sent at that many bytes a second (0: at once)
        downloadRate = Number(fields(ctx).rate) || 0;
        return { status: 'ok', rate: downloadRate };
    }],
    ['POST', /^\/test\/mod-version$/, ctx => {       // {id, version}: the mod's published version changes
        const f = fields(ctx), m = modById(f.id);
        if (!m) return { status: 'error', message: 'MOD_NOT_EXISTS' };
        m.version = String(f.version);
        return { status: 'ok', id: m.id, version: m.version };
    }],
    ['POST', /^\/test\/expire-session$/, ctx => {    // {session}: the session ends; its sockets get server_error
        const sid = fields(ctx).session, s = sessions.get(sid);
        if (!s) return { status: 'error', message: 'SESSION_NOT_EXISTS' };
        s.expiresAt = now() - 1;
        for (const socket of online) if (socket.handshake.headers['session-id'] === sid) {
            socket.emit('server_error', { message: 'SESSION_HAS_EXPIRED' });
            socket.disconnect();
        }
        return { status: 'ok' };
    }],
    ['POST', /^\/test\/drop-socket$/, ctx => {      // {session}: its connections are cut as by a network drop (an upgrade under way ends first)
        const sid = fields(ctx).session;
        for (const socket of online) if (socket.handshake.headers['session-id'] === sid) {
            const conn = socket.conn, drop = () => conn.transport.socket ? conn.transport.socket.terminate() : conn.close();
            conn.upgrading ? conn.once('upgrade', drop) : drop();
        }
        return { status: 'ok' };
    }]
];

async function handle(req, res) {
    const url = new URL(req.url, 'http://stand-in');
    const chunks = [];
    for await (const c of req) chunks.push(c);
    const ctx = { req, url, query: Object.fromEntries(url.searchParams), host: (req.headers.host || '').split(':')[0], body: Buffer.concat(chunks) };
    let out = { code: 404, ...html('Not found') };
    for (const [method, re, handler] of routes) {
        const params = (req.method === 'HEAD' ? 'GET' : req.method) === method && re.exec(url.pathname);
        if (params) {
            ctx.params = params;
            out = handler(ctx);
            break;
        }
    }
    let code = 200, headers = {}, body;
    if (out && out.redirect) {
        code = 302;
        headers.Location = out.redirect;
        body = '';
    } else if (out && out.raw !== undefined) {
        code = out.code || 200;
        headers['Content-Type'] = out.type;
        body = out.raw;
    } else {
        headers['Content-Type'] = 'application/json; charset=utf-8';
        body = JSON.stringify(out);
    }
    body = Buffer.from(body);
    headers['Content-Length'] = body.length;
    res.writeHead(code, headers);
    if (!(out && out.rate)) res.end(body);
    else (function next(at) {                 // a slice every 100 ms at the rate of the moment, until the client goes away
        if (res.destroyed) return;
        const end = Math.min(body.length, at + (downloadRate ? Math.max(1, Math.round(downloadRate / 10)) : body.length));
        res.write(body.subarray(at, end));
        end < body.length ? setTimeout(next, 100, end) : res.end();
    })(0);
    process.stderr.write(`${req.method} ${ctx.host}${url.pathname}${url.search} -> ${code}\n`);
}

const server = http.createServer((req, res) => handle(req, res).catch(e => {
    process.stderr.write(e.stack + '\n');
    res.writeHead(500);
    res.end('error');
}));

// ---------------------------------------------------------------------------------------------
// Socket.io: namespace /wotb/<region>, session from the Session-Id handshake header

const io = new Server(server, { allowEIO3: true, maxHttpBufferSize: 1e7 });
const online = new Set();
const parse = d => {
    if (d && typeof d === 'object' && !Buffer.isBuffer(d)) return d;
    try { return JSON.parse(Buffer.isBuffer(d) ? d.toString() : String(d)); } catch (e) { return null; }
};
const bytes = o => Buffer.from(JSON.stringify(o));

function onlineUsers() {
    const counts = { ru: new Set(), eu: new Set(), na: new Set(), asia: new Set() };
    for (const s of online) counts[s.data.region].add(s.data.user.accountId);
    const o = {};
    for (const r in counts) o[r] = counts[r].size;
    for (const s of online) s.emit('online-users', o);
}

/** Sockets of the players sharing a battle with the sender (all/team: everyone, platoon: the same platoon). */
function battleSockets(socket, channel, withSelf) {
    const me = socket.data.user.accountId;
    const together = (x, y) => battles.has(x) && battles.get(x).has(y) && battles.get(x);
    return [...online].filter(s => {
        const a = s.data.user.accountId, battle = together(me, a) || together(a, me);
        if (a === me) return withSelf;
        return !!battle && (channel !== 'platoon' || (battle.get(me) > 0 && battle.get(a) === battle.get(me)));
    });
}

io.of(/^\/wotb\/(ru|eu|na|asia)$/).on('connection', socket => {
    const a = auth(socket.handshake.headers['session-id']);
    if (a.error) {
        socket.emit('server_error', { message: a.error });
        socket.disconnect();
        return;
    }
    const user = a.user;
    socket.data.user = user;
    socket.data.region = socket.nsp.name.split('/').pop();
    const agent = /android/i.test(socket.handshake.headers['user-agent'] || '') ? 'android' : 'desktop';
    online.add(socket);
    onlineUsers();
    socket.on('disconnect', () => {
        online.delete(socket);
        onlineUsers();
    });

    // Chats: join/leave a room, or post a message to it.
    const post = (channel, room, text) => {
        if (user.banned) {
            socket.emit('user_is_banned', { message: user.banned });
            return null;
        }
        const c = { id: Math.max(0, ...chat.map(x => x.id)) + 1, channel, room: room ? String(room) : null, accountId: user.accountId,
            message: String(text), createdAt: now(), userAgent: agent, ip: socket.handshake.address };
        chat.push(c);
        return c;
    };
    socket.on('chat-message', d => {
        const o = parse(d);
        if (!o || !o.channel) return;
        const room = chatRoom(o.channel, o.room);
        if (o.join) return socket.join(room);
        if (o.leave) return socket.leave(room);
        if (!String(o.message || '').trim()) return;
        const c = post(o.channel, o.room, o.message);
        if (c) for (const s of online) if (s.rooms.has(room)) s.emit(room, chatJson(c));
    });
    socket.on('mod-comment', d => {
        const o = parse(d);
        if (!o || !modById(o.modId) || !String(o.message || '').trim()) return;
        const c = post('mod', o.modId, String(o.message).slice(0, 1000));
        if (c) for (const s of online) {
            s.emit('mod-comment-' + o.modId, chatJson(c));
            if (s.rooms.has(chatRoom('mod', o.modId))) s.emit(chatRoom('mod', o.modId), chatJson(c));
        }
    });

    // Battle: ping echo, text chat, voice.
    socket.on('get_ping', d => socket.emit('get_ping', Buffer.isBuffer(d) ? d : Buffer.from(String(d))));
    socket.on('logout_battle', () => battles.delete(user.accountId));
    socket.on('chat_battle_text', d => {
        const o = parse(d);
        if (!o || !String(o.chat_message || '').trim()) return;
        const out = bytes({ nickname: user.nickname, chat_message: String(o.chat_message), room: o.room, data: { clan_tag: user.clan ? user.clan.tag : '' } });
        for (const s of battleSockets(socket, String(o.room).split('-').pop(), true)) s.emit('chat_battle_text', out);
    });
    socket.on('chat_voice', d => {
        const o = parse(d);
        if (!o || !['start', 'stop'].includes(o.action)) return;
        socket.data.voiceRoom = o.room || 'platoon';
        for (const s of battleSockets(socket, socket.data.voiceRoom, false))
            s.emit('chat_voice-' + user.accountId, bytes({ action: o.action, room: socket.data.voiceRoom, nickname: user.nickname }));
    });
    socket.on('voice_data_transfer', d => {
        if (!Buffer.isBuffer(d)) return;
        for (const s of battleSockets(socket, socket.data.voiceRoom || 'platoon', false)) s.emit('voice_data_transfer-' + user.accountId, d);
    });

    // Older mods browser over the socket.
    socket.on('get_mods_sections', () => socket.emit('get_mods_sections', bytes({ status: 'ok', data: sections.map(sectionJson) })));
    socket.on('get_mods', d => {
        const o = parse(d) || {};
        socket.emit('get_mods', bytes(listMods(o.mod_ids !== undefined ? { ids: o.mod_ids } : o, user)));
    });
    socket.on('search_mods', d => {
        const o = parse(d) || {};
        socket.emit('search_mods', bytes(listMods({ search: o.search || '', page: o.page, result_count: o.result_count }, user)));
    });
    socket.on('mods_views', d => {
        const m = modById((parse(d) || {}).itemId);
        if (m && !m.viewers.has(user.accountId)) {
            m.viewers.add(user.accountId);
            m.counter_of_views = (m.counter_of_views || 0) + 1;
            events.push({ type: 'view', at: now() });
        }
    });
    socket.on('change_mods_section_position', d => {
        const o = parse(d) || {}, s = sections.find(x => x.id === Number(o.id));
        if (!hasRole(user, ['Developer', 'Administrator']) || !s || !Number.isInteger(o.newPosition))
            return socket.emit('change_mods_section_position', bytes({ status: 'error', message: s ? 'ACCESS_DENIED' : 'SECTION_NOT_EXISTS' }));
        s.position = o.newPosition;
        socket.emit('change_mods_section_position', bytes({ status: 'ok', data: sectionJson(s) }));
    });
});

server.listen(Number(process.argv[2]) || 0, '127.0.0.1', () => console.log('listening ' + server.address().port));
