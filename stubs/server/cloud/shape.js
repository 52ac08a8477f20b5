// Stand-in for the app's Parse cloud code backend: shared helpers. The per-caller fields
// (…ByAuthUser, distance, isEditable, allowedToPost) are computed here for request.user and the
// sent location, never stored; the JSON shapes are the ones the app's Gson classes read
// (data/OmnioPost, OmnioHub, OmnioUser, HubUser, OmnioNotification, SuperFeed).
const { everyDevice } = require('../push-adapter');
const M = { useMasterKey: true };
const EDIT_WINDOW_MS = 24 * 3600 * 1000;

function fail(code, msg) { return new Parse.Error(code, msg); }
function me(req) {
  if (!req.user) throw fail(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
  return req.user;
}
function geoPoint(l) {
  if (!l || l.latitude == null || l.longitude == null) return null;
  return new Parse.GeoPoint(+l.latitude, +l.longitude);
}
function ptr(cls, id) {
  if (!id) throw fail(Parse.Error.INVALID_QUERY, `${cls} id missing`);
  return Parse.Object.extend(cls).createWithoutData(String(id));
}
function idOf(p) { return p && (p.id || p.objectId); }
async function get(cls, id, include) {
  const q = new Parse.Query(cls);
  if (include) q.include(include);
  const o = await q.get(String(id || ''), M).catch(() => null);
  if (!o) throw fail(Parse.Error.OBJECT_NOT_FOUND, `${cls} not found`);
  return o;
}
function publicRead(owner) {
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  if (owner) acl.setReadAccess(owner, true);
  return acl;
}
function page(params) {
  const start = Math.max(0, parseInt(params.start_index, 10) || 0);
  const limit = Math.min(100, Math.max(0, parseInt(params.limit, 10) || 20));
  return { start, limit };
}
function metres(a, b) {
  if (!a || !b) return -1;
  return Math.round(a.kilometersTo(b) * 1000);
}
function esc(s) {
  return String(s == null ? '' : s).replace(/[&<>"]/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));
}
function snippet(s) { s = String(s || ''); return s.length > 30 ? s.slice(0, 30) + '...' : s; }
const iso = d => (d ? d.toISOString() : undefined);
const file = f => (f && f.url ? { url: f.url() } : undefined);
const geo = g => (g ? { latitude: g.latitude, longitude: g.longitude } : undefined);
const karmaStr = k => `${k || 0} karma`;

// Per-caller context: who asks, from where, and what they spread / subscribed / saved / are banned from.
async function context(req, posts = [], hubs = []) {
  const user = req.user || null;
  const ctx = { user, here: geoPoint(req.params.location), spread: new Set(), subs: new Set(), saved: new Set(), banned: new Set() };
  posts = posts.filter(Boolean);
  hubs = hubs.concat(posts.map(p => p.get('hub'))).filter(Boolean);
  if (!user) return ctx;
  const ids = async (cls, key, objs, set) => {
    if (!objs.length) return;
    const q = new Parse.Query(cls).equalTo('user', user).containedIn(key, objs).limit(1000);
    (await q.find(M)).forEach(r => set.add(r.get(key).id));
  };
  await Promise.all([ids('Spread', 'post', posts, ctx.spread), ids('Subscription', 'post', posts, ctx.subs),
    ids('HubSave', 'hub', hubs, ctx.saved), ids('HubBan', 'hub', hubs, ctx.banned)]);
  return ctx;
}

function isEditable(post, user) {
  const author = post.get('user');
  return !!(user && author && author.id === user.id && Date.now() - post.createdAt.getTime() < EDIT_WINDOW_MS);
}

function userJ(u) {
  if (!u) return undefined;
  if (!u.isDataAvailable()) return { objectId: u.id };
  return { objectId: u.id, alias: u.get('alias'), karma: u.get('karma') || 0, karmaStr: u.get('karmaStr'), bio: u.get('bio'),
    profile48px: file(u.get('profile48px')), profile256px: file(u.get('profile256px')), createdAt: iso(u.createdAt) };
}

function hubJ(h, ctx) {
  if (!h) return undefined;
  const t = h.get('timeOfLastPost'), latest = h.get('latestPost');
  return { objectId: h.id, name: h.get('name'), description: h.get('description'), location: geo(h.get('location')),
    savedByAuthUser: ctx.saved.has(h.id), saves: h.get('saves') || 0, allowedToPost: !!ctx.user && !ctx.banned.has(h.id),
    distance: metres(ctx.here, h.get('location')), suggestedRadius: h.get('suggestRadius') || 0,
    user: userJ(h.get('user')), lastPostByUser: userJ(h.get('lastPostByUser')), timeOfLastPost: t ? { iso: iso(t) } : undefined,
    image: file(h.get('image')), latestPost: latest ? { objectId: latest.id, comment: latest.get('comment'), createdAt: iso(latest.createdAt) } : undefined,
    createdAt: iso(h.createdAt) };
}

function postJ(p, ctx) {
  if (!p) return undefined;
  return { objectId: p.id, comment: p.get('comment'), context: p.get('context'), locationString: p.get('locationString'),
    isLocationBoxClickable: !!p.get('isLocationBoxClickable'), clickLocation: geo(geoPoint(p.get('clickLocation'))),
    spreads: p.get('spreads') || 0, numberOfReplies: p.get('numberOfReplies') || 0, distance: metres(ctx.here, p.get('location')),
    spreadByAuthUser: ctx.spread.has(p.id), subscribedByAuthUser: ctx.subs.has(p.id), isEditable: isEditable(p, ctx.user),
    createdAt: iso(p.createdAt), user: userJ(p.get('user')), hub: hubJ(p.get('hub'), ctx), image: file(p.get('image')) };
}

function notificationJ(n, ctx) {
  return { objectId: n.id, type: n.get('type'), displayString: n.get('displayString'), post: postJ(n.get('post'), ctx),
    byUser: userJ(n.get('byUser')), thumbnail: file(n.get('thumbnail')), active: !!n.get('active'), createdAt: iso(n.createdAt) };
}

// Strips other users' private fields from an encoded object tree.
function strip(j, selfId) {
  if (Array.isArray(j)) return j.forEach(x => strip(x, selfId));
  if (!j || typeof j !== 'object') return;
  if (j.className === '_User') {
    delete j.sessionToken;
    if (j.objectId !== selfId) ['email', 'username', 'authData', 'ACL'].forEach(k => delete j[k]);
  }
  Object.values(j).forEach(v => strip(v, selfId));
}
// A real Parse object (as the app's ParseCloud reads it) with per-caller fields added but not saved.
function asObject(obj, extra, selfId) {
  const j = obj._toFullJSON();
  Object.assign(j, Parse._encode(extra || {}));
  strip(j, selfId);
  return Parse.Object.fromJSON(j);
}

// Sends a push through parse-server's push API, and so its push adapter, to the installations
// that match where (whether or not they hold a device token, see everyDevice).
function push(where, data) {
  return Parse.Push.send({ where: everyDevice(where), data }, M);
}
// The text of a displayString without its markup, for a push.
function plain(html) {
  return html.replace(/<[^>]*>/g, '').replace(/&(amp|lt|gt|quot);/g, (m, e) => ({ amp: '&', lt: '<', gt: '>', quot: '"' }[e]));
}

// A notification row for someone else (never for yourself), and its personal push to their
// installations: the row's text as header, what was said or done (said) as content.
async function notify(toUser, byUser, type, post, html, said) {
  if (!toUser || !byUser || toUser.id === byUser.id) return;
  const n = new Parse.Object('Notifications');
  const acl = new Parse.ACL();
  acl.setReadAccess(toUser.id, true);
  n.setACL(acl);
  n.set({ toUser: ptr('_User', toUser.id), byUser: ptr('_User', byUser.id), type, displayString: html, active: true });
  if (post) n.set('post', post);
  const picture = byUser.get('profile48px');
  if (picture) n.set('thumbnail', picture);
  await n.save(null, M);
  const ctx = await context({ user: toUser, params: {} }, post ? [post] : []);
  const header = plain(html);
  await push({ user: { __type: 'Pointer', className: '_User', objectId: toUser.id } }, { category: 'interactive',
    type: post ? 'post' : 'user', header, content: said || header, pushId: n.id, playSound: true,
    image_type: picture ? 'url' : 'person_without_image', imageURL: picture ? picture.url() : undefined,
    data: post ? { post: postJ(post, ctx) } : { user: userJ(byUser) } });
}
function who(u) { return `<b>${esc(u.get('alias') || 'Someone')}</b>`; }

module.exports = { M, fail, me, geoPoint, ptr, idOf, get, publicRead, page, metres, esc, snippet, karmaStr, context,
  isEditable, userJ, hubJ, postJ, notificationJ, asObject, push, notify, who };
