// Stand-in for the app's Parse cloud code backend (the functions the app calls through ParseCloud,
// see network/CloudCalls.java). Classes: Posts, Hubs, Notifications, _User, _Installation, and the
// join/record classes Spread, Subscription, HubSave, HubBan, Report, Feedback, Referrer, PushReceipt.
// The Volley list functions are in lists.js.
const crypto = require('crypto');
const S = require('./shape');
const { FEED_KM } = require('./lists');
const { M, me, fail, ptr, idOf, get } = S;
const GEOIP = require('../geoip.json').table;

const define = (name, fn) => Parse.Cloud.define(name, async req => { const r = await fn(req); return r === undefined ? null : r; });

// Fields without the undefined/null ones (parse-server on PostgreSQL fails on an undefined field).
const defined = o => Object.fromEntries(Object.entries(o).filter(([, v]) => v !== undefined && v !== null));
// A private record row (master key only).
function record(cls, fields) {
  const o = new Parse.Object(cls);
  o.setACL(new Parse.ACL());
  return o.save(defined(fields), M);
}
// A join row (public read, written with the master key only).
function joinSave(cls, fields) {
  const o = new Parse.Object(cls);
  o.setACL(S.publicRead());
  return o.save(defined(fields), M);
}
async function joinRow(cls, key, obj, user) {
  return new Parse.Query(cls).equalTo('user', user).equalTo(key, obj).first(M);
}
async function addKarma(author, delta) {
  const u = await get('_User', author.id);
  const k = (u.get('karma') || 0) + delta;
  await u.save({ karma: k, karmaStr: S.karmaStr(k) }, M);
}
function hubCreatorOnly(hub, user) {
  if (!hub.get('user') || hub.get('user').id !== user.id) throw fail(Parse.Error.OPERATION_FORBIDDEN, 'Only the creator of the space may do this');
}
async function banned(hub, user) {
  return !!(await joinRow('HubBan', 'hub', hub, user));
}

Parse.Cloud.beforeSave(Parse.User, req => {
  if (!req.original && req.object.get('karma') === undefined) req.object.set({ karma: 0, karmaStr: S.karmaStr(0) });
});

// ---- posts and replies
define('addPost', async req => {
  const user = me(req), p = req.params;
  const place = p.placeJSON, placeAt = place && S.geoPoint(place.location);
  const at = placeAt || S.geoPoint(p.location);
  if (!at) throw fail(Parse.Error.INVALID_QUERY, 'location missing');
  const post = new Parse.Object('Posts');
  post.setACL(S.publicRead());
  post.set(defined({ comment: String(p.comment || ''), user, location: at, spreads: 0, numberOfReplies: 0, referer: p.referer,
    isLocationBoxClickable: !!p.isLocationBoxClickable, clickLocation: { latitude: at.latitude, longitude: at.longitude } }));
  if (place) post.set(defined({ placeJSON: place, locationString: place.name, googlePlaceId: place.place_id }));
  if (p.image) post.set('image', p.image);
  let hub = null;
  if (p.hub && idOf(p.hub)) {
    hub = await get('Hubs', idOf(p.hub));
    if (await banned(hub, user)) throw fail(Parse.Error.OPERATION_FORBIDDEN, 'You may not post in this space');
    post.set('hub', hub);
  }
  await post.save(null, M);
  if (hub) {
    hub.increment('numberOfPosts');
    await hub.save({ timeOfLastPost: post.createdAt, lastPostByUser: user, latestPost: post }, M);
  }
  return S.asObject(post, {}, user.id);
});

define('editPost', async req => {
  const user = me(req), p = req.params;
  const post = await get('Posts', p.postId);
  if (!S.isEditable(post, user)) throw fail(Parse.Error.OPERATION_FORBIDDEN, 'This post can no longer be edited');
  post.set('comment', String(p.comment || ''));
  if (p.imageChanged) { if (p.image) post.set('image', p.image); else post.unset('image'); }
  await post.save(null, M);
  return S.asObject(post, {}, user.id);
});

define('addReply', async req => {
  const user = me(req), p = req.params;
  const parent = await get('Posts', idOf(p.replyTo));
  const reply = new Parse.Object('Posts');
  reply.setACL(S.publicRead());
  reply.set(defined({ comment: String(p.comment || ''), user, replyTo: parent, location: S.geoPoint(p.location) || parent.get('location'),
    spreads: 0, numberOfReplies: 0, referer: p.referer }));
  if (parent.get('hub')) reply.set('hub', parent.get('hub'));
  if (p.image) reply.set('image', p.image);
  await reply.save(null, M);
  parent.increment('numberOfReplies');
  await parent.save(null, M);
  const author = parent.get('user');
  const text = `"${S.esc(S.snippet(parent.get('comment')))}"`;
  await S.notify(author, user, 'reply', parent, `${S.who(user)} replied to ${text}`, reply.get('comment'));
  const subs = await new Parse.Query('Subscription').equalTo('post', parent).limit(1000).find(M);
  for (const s of subs) {
    if (!author || s.get('user').id !== author.id) await S.notify(s.get('user'), user, 'reply', parent, `${S.who(user)} also replied to ${text}`, reply.get('comment'));
  }
  if (!(await joinRow('Subscription', 'post', parent, user))) await joinSave('Subscription', { user, post: parent });
  return S.asObject(reply, {}, user.id);
});

define('getPost', async req => {
  const post = await get('Posts', idOf(req.params.post), ['user', 'hub', 'hub.user']);
  const ctx = await S.context(req, [post]);
  const click = S.geoPoint(post.get('clickLocation'));
  return S.asObject(post, { clickLocation: click || undefined, distance: S.metres(ctx.here, post.get('location')), spreadByAuthUser: ctx.spread.has(post.id),
    subscribedByAuthUser: ctx.subs.has(post.id), isEditable: S.isEditable(post, ctx.user) }, ctx.user && ctx.user.id);
});

async function spread(req, on) {
  const user = me(req);
  const post = await get('Posts', idOf(req.params.post), ['replyTo']);
  const row = await joinRow('Spread', 'post', post, user);
  if (on === !!row) return;
  const author = post.get('user'), own = author && author.id === user.id;
  if (on) await joinSave('Spread', { user, post }); else await row.destroy(M);
  post.increment('spreads', on ? 1 : -1);
  await post.save(null, M);
  if (author && !own) await addKarma(author, on ? 1 : -1);
  if (on) {
    const reply = !!post.get('replyTo');
    await S.notify(author, user, reply ? 'reply-spread' : 'spread', reply ? post.get('replyTo') : post,
      `${S.who(user)} spread your ${reply ? 'reply' : 'post'} "${S.esc(S.snippet(post.get('comment')))}"`, post.get('comment'));
  }
}
define('addSpread', req => spread(req, true));
define('removeSpread', req => spread(req, false));

define('reportPost', async req => {
  const user = me(req);
  const post = await get('Posts', idOf(req.params.post), ['replyTo']);
  if (await joinRow('Report', 'post', post, user)) return;
  await record('Report', { user, post });
  post.increment('reports');
  await post.save({ spam: true }, M);
  const reply = !!post.get('replyTo');
  await S.notify(post.get('user'), user, reply ? 'reply-spam-reported' : 'post-spam-reported', reply ? post.get('replyTo') : post,
    `Your ${reply ? 'reply' : 'post'} "${S.esc(S.snippet(post.get('comment')))}" was reported as spam`, post.get('comment'));
});

define('addSubscriber', async req => {
  const user = me(req), post = await get('Posts', idOf(req.params.post));
  if (!(await joinRow('Subscription', 'post', post, user))) await joinSave('Subscription', { user, post });
});
define('disableSubscriber', async req => {
  const user = me(req), post = await get('Posts', idOf(req.params.post));
  const row = await joinRow('Subscription', 'post', post, user);
  if (row) await row.destroy(M);
});

// ---- spaces (Hubs)
async function save(req, on) {
  const user = me(req), hub = await get('Hubs', idOf(req.params.hub));
  const row = await joinRow('HubSave', 'hub', hub, user);
  if (on === !!row) return;
  if (on) await joinSave('HubSave', { user, hub }); else await row.destroy(M);
  hub.increment('saves', on ? 1 : -1);
  await hub.save(null, M);
  if (on) await S.notify(hub.get('user'), user, 'space-new-member', null, `${S.who(user)} joined your space <b>${S.esc(hub.get('name'))}</b>`);
}
define('saveHub', req => save(req, true));
define('unsaveHub', req => save(req, false));

async function hubObject(req, hub) {
  const ctx = await S.context(req, [], [hub]);
  const numberOfPosts = await new Parse.Query('Posts').equalTo('hub', hub).doesNotExist('replyTo').count(M);
  return S.asObject(hub, { distance: S.metres(ctx.here, hub.get('location')), savedByAuthUser: ctx.saved.has(hub.id),
    allowedToPost: !!ctx.user && !ctx.banned.has(hub.id), numberOfPosts }, ctx.user && ctx.user.id);
}
define('getHubDetails', async req => hubObject(req, await get('Hubs', idOf(req.params.hub), ['user', 'lastPostByUser', 'latestPost'])));

define('addHub', async req => {
  const user = me(req), p = req.params;
  const at = S.geoPoint(p.location);
  if (!at) throw fail(Parse.Error.INVALID_QUERY, 'location missing');
  const hub = new Parse.Object('Hubs');
  hub.setACL(S.publicRead());
  hub.set(defined({ name: String((p.hub && p.hub.name) || 'Space'), description: p.description || undefined, suggestRadius: parseInt(p.suggestedRadius, 10) || 0,
    user, location: at, saves: 0, numberOfPosts: 0, referer: p.referer }));
  if (p.image) hub.set('image', p.image);
  await hub.save(null, M);
  return hubObject(req, await get('Hubs', hub.id, ['user']));
});

define('editSpace', async req => {
  const user = me(req), p = req.params;
  const hub = await get('Hubs', idOf(p.hub));
  hubCreatorOnly(hub, user);
  if (p.hub.name) hub.set('name', String(p.hub.name));
  hub.set('suggestRadius', parseInt(p.suggestedRadius, 10) || 0);
  // an empty description (the form's optional field left blank) is no description
  if (p.description) hub.set('description', String(p.description)); else hub.unset('description');
  if (p.imageChanged) { if (p.image) hub.set('image', p.image); else hub.unset('image'); }
  await hub.save(null, M);
  return S.asObject(hub, {}, user.id);
});

async function ban(req, on) {
  const user = me(req), hub = await get('Hubs', idOf(req.params.hub));
  hubCreatorOnly(hub, user);
  const member = ptr('_User', req.params.memberId);
  const row = await joinRow('HubBan', 'hub', hub, member);
  if (on && !row) await joinSave('HubBan', { user: member, hub });
  if (!on && row) await row.destroy(M);
}
define('banMemberFromSpace', req => ban(req, true));
define('unBanMemberFromSpace', req => ban(req, false));

// ---- users
define('getProfile', async req => {
  const user = await get('_User', req.params.userId || me(req).id);
  const mine = () => new Parse.Query('Posts').equalTo('user', user);
  const [posts, replies, spreads] = await Promise.all([mine().doesNotExist('replyTo').count(M), mine().exists('replyTo').count(M),
    new Parse.Query('Spread').equalTo('user', user).count(M)]);
  return S.asObject(user, { posts, replies, spreads }, req.user && req.user.id);
});

async function setOnMe(req, fields) {
  const user = me(req);
  for (const [k, v] of Object.entries(fields)) { if (v === undefined || v === null) user.unset(k); else user.set(k, v); }
  await user.save(null, M);
}
define('changeAlias', req => setOnMe(req, { alias: req.params.alias ? String(req.params.alias) : null }));
define('changeBio', req => setOnMe(req, { bio: req.params.bio != null ? String(req.params.bio) : null }));
define('changeProfilePicture', req => setOnMe(req, { profile48px: req.params.profilePicture || null, profile256px: req.params.profilePicture || null }));
define('changeSettings', req => setOnMe(req, { ambientNotificationsEnabled: !!req.params.ambientNotificationsEnabled }));

// Finds or creates the user of a Google account code and signs them in (a password derived
// server side from the code, never sent to the app). Answers the _User with its sessionToken.
define('googlePlusSignIn', async req => {
  const code = String(req.params.code || '');
  if (!code) throw fail(Parse.Error.INVALID_QUERY, 'code missing');
  const key = crypto.createHash('sha256').update(code).digest('hex').slice(0, 24);
  const username = `google_${key}`;
  const password = crypto.createHmac('sha256', Parse.masterKey).update(code).digest('hex');
  const known = await new Parse.Query(Parse.User).equalTo('username', username).first(M);
  if (!known) await new Parse.User().save({ username, password, authProvider: 'google' }, M);
  return Parse.User.logIn(username, password);
});

// ---- notifications and home screen
define('homeMetaInfo', async req => {
  const user = me(req);
  const notificationCount = await new Parse.Query('Notifications').equalTo('toUser', user).equalTo('active', true).count(M);
  const out = { notificationCount, mainTitle: 'HereNow' };
  const here = S.geoPoint(req.params.location);
  if (here) {
    const city = GEOIP.map(r => ({ r, km: here.kilometersTo(new Parse.GeoPoint(r.latitude, r.longitude)) }))
      .filter(x => x.km < 50).sort((a, b) => a.km - b.km)[0];
    if (city) out.mainSubTitle = city.r.city;
  }
  return out;
});
define('resetNotificationCount', async req => {
  const rows = await new Parse.Query('Notifications').equalTo('toUser', me(req)).equalTo('active', true).limit(1000).find(M);
  rows.forEach(n => n.set('active', false));
  await Parse.Object.saveAll(rows, M);
});
define('disableIndividualPullNotification', async req => {
  const n = await get('Notifications', req.params.pullNotificationId);
  if (n.get('toUser').id !== me(req).id) throw fail(Parse.Error.OPERATION_FORBIDDEN, 'Not your notification');
  await n.save({ active: false }, M);
});
define('notificationReceipt', req => record('PushReceipt', { user: req.user || undefined, pushId: req.params.pushId,
  category: req.params.category, action: req.params.action }).then(() => null));

// ---- records
define('addFeedback', req => record('Feedback', { user: req.user || undefined, feedback: String(req.params.feedback || '') }).then(() => null));
define('setReferrer', req => record('Referrer', { user: req.user || undefined, installationId: req.params.installationId,
  type: req.params.type, code: req.params.code }).then(() => null));

// The installation's last place and liveness, on its _Installation row (made if missing). Its user
// is the one the app links at sign-in (LoginUtilities.userJustLoggedIn), whoever reports.
async function installation(req, fields) {
  const id = String(req.params.installationId || req.installationId || '');
  if (!id) throw fail(Parse.Error.INVALID_QUERY, 'installationId missing');
  let inst = await new Parse.Query(Parse.Installation).equalTo('installationId', id).first(M);
  if (!inst) { inst = new Parse.Installation(); inst.set({ installationId: id, deviceType: 'android' }); }
  for (const [k, v] of Object.entries(fields)) if (v !== undefined) inst.set(k, v);
  await inst.save(null, M);
  return inst;
}
// The app sends stable only while the device stays in place; a report without it is a moving one.
define('userLocationUpdate', async req => {
  const here = S.geoPoint(req.params.location);
  const inst = await installation(req, { lastLocation: here || undefined, lastLocationAt: new Date(), stable: !!req.params.stable,
    stableChangedAt: req.params.stateChanged ? new Date() : undefined });
  if (here && req.params.stable && req.params.stateChanged) await ambient(inst, here);
});
// A place that turned stable, for a user with ambient notifications on: an ambient push of the
// newest post by someone else within the feed's radius, if there is one.
async function ambient(inst, here) {
  const owner = inst.get('user') && (await get('_User', inst.get('user').id));
  if (!owner || !owner.get('ambientNotificationsEnabled')) return;
  const post = await new Parse.Query('Posts').doesNotExist('replyTo').notEqualTo('user', owner).include(['user', 'hub'])
    .withinKilometers('location', here, FEED_KM, false).descending('createdAt').first(M);
  if (!post) return;
  const ctx = await S.context({ user: owner, params: { location: here } }, [post]);
  await S.push({ installationId: inst.get('installationId') }, { category: 'ambient', type: 'post',
    header: `${post.get('user').get('alias') || 'Someone'} posted near you`, content: post.get('comment'),
    pushId: crypto.randomUUID(), image_type: 'nearby', data: { post: S.postJ(post, ctx) } });
}
define('userHeartbeatUpdate', req => installation(req, { lastHeartbeatAt: new Date(),
  heartbeatLocation: req.params.location ? { latitude: +req.params.location.latitude, longitude: +req.params.location.longitude } : undefined, city: req.params.city }).then(() => null));
