// Stand-in for the app's Parse cloud code backend: the list functions the app calls through Volley
// (VolleyParseRequest, body from CloudCodeParams.toJSON). Each honours start_index and limit and
// answers {"result": [...]} as plain JSON in the Gson shapes of shape.js.
const S = require('./shape');
const { M } = S;
const FEED_KM = 10, HUBS_KM = 50;

const INVITE = { type: 'simpleShare', title: 'Invite your friends',
  subTitle: 'HereNow is better with people around. Share it with friends nearby.', shareButtonText: 'Share' };

function posts() {
  return new Parse.Query('Posts').include(['user', 'hub', 'hub.user']);
}
async function postList(req, q, order = 'descending') {
  const { start, limit } = S.page(req.params);
  const list = await q[order]('createdAt').skip(start).limit(limit).find(M);
  const ctx = await S.context(req, list);
  return list.map(p => S.postJ(p, ctx));
}
// Posts as SuperFeed cards; with invite, the invite card is the last item of a list of posts (a
// place without posts answers none: the app shows its own "be the first" view).
async function feed(req, q, invite) {
  const { start, limit } = S.page(req.params);
  const list = await q.descending('createdAt').skip(start).limit(limit).find(M);
  const ctx = await S.context(req, list);
  const cards = list.map(p => ({ type: 'post', post: S.postJ(p, ctx) }));
  if (invite && cards.length < limit && (cards.length > 0 || (start > 0 && (await q.count(M)) === start))) cards.push(INVITE);
  return cards;
}
async function hubList(req, q) {
  const { start, limit } = S.page(req.params);
  const list = await q.include(['user', 'lastPostByUser', 'latestPost']).skip(start).limit(limit).find(M);
  const ctx = await S.context(req, [], list);
  return list.map(h => S.hubJ(h, ctx));
}
async function savedHubIds(userId) {
  const rows = await new Parse.Query('HubSave').equalTo('user', S.ptr('_User', userId)).limit(1000).find(M);
  return rows.map(r => r.get('hub').id);
}
async function spacesOf(req, userId) {
  const mine = new Parse.Query('Hubs').equalTo('user', S.ptr('_User', userId));
  const saved = new Parse.Query('Hubs').containedIn('objectId', await savedHubIds(userId));
  return hubList(req, Parse.Query.or(mine, saved).descending('updatedAt'));
}
async function usersOf(req, cls, key, id, withBan) {
  const { start, limit } = S.page(req.params);
  const rows = await new Parse.Query(cls).equalTo(key, S.ptr(key === 'hub' ? 'Hubs' : 'Posts', id)).include('user')
    .descending('createdAt').skip(start).limit(limit).find(M);
  let banned = new Set();
  if (withBan) {
    const bans = await new Parse.Query('HubBan').equalTo('hub', S.ptr('Hubs', id)).limit(1000).find(M);
    banned = new Set(bans.map(b => b.get('user').id));
  }
  return rows.filter(r => r.get('user')).map(r => {
    const u = S.userJ(r.get('user'));
    if (withBan) u.allowedToPost = !banned.has(u.objectId);
    return u;
  });
}

const lists = {
  async getSuperFeed(req) {
    const q = posts().doesNotExist('replyTo');
    const here = S.geoPoint(req.params.location);
    if (here) q.withinKilometers('location', here, FEED_KM, false);
    return feed(req, q, true);
  },
  async getSuperSpaceFeed(req) {
    return feed(req, posts().doesNotExist('replyTo').equalTo('hub', S.ptr('Hubs', S.idOf(req.params.hub))), false);
  },
  async getHubs(req) {
    const q = new Parse.Query('Hubs');
    const here = S.geoPoint(req.params.location);
    if (here) q.withinKilometers('location', here, HUBS_KM, true); else q.descending('createdAt');
    return hubList(req, q);
  },
  async getMySpaces(req) { return spacesOf(req, S.me(req).id); },
  async userSpaces(req) { return spacesOf(req, req.params.userId || S.me(req).id); },
  async getReplies(req) {
    return postList(req, posts().equalTo('replyTo', S.ptr('Posts', S.idOf(req.params.replyTo))), 'ascending');
  },
  async getMyPosts(req) {
    return postList(req, posts().equalTo('user', S.me(req)).doesNotExist('replyTo'));
  },
  async myStarredPosts(req) {
    const { start, limit } = S.page(req.params);
    const rows = await new Parse.Query('Spread').equalTo('user', S.me(req))
      .include(['post', 'post.user', 'post.hub']).descending('createdAt').skip(start).limit(limit).find(M);
    const list = rows.map(r => r.get('post')).filter(Boolean);
    const ctx = await S.context(req, list);
    return list.map(p => S.postJ(p, ctx));
  },
  async hybridPullNotifications(req) {
    const { start, limit } = S.page(req.params);
    const rows = await new Parse.Query('Notifications').equalTo('toUser', S.me(req))
      .include(['post', 'post.user', 'post.hub', 'byUser']).descending('createdAt').skip(start).limit(limit).find(M);
    const ctx = await S.context(req, rows.map(n => n.get('post')));
    return rows.map(n => S.notificationJ(n, ctx));
  },
  async usersWhoSavedThisParticularSpace(req) { return usersOf(req, 'HubSave', 'hub', S.idOf(req.params.hub), true); },
  async getUsersWhoSpreadThisPost(req) { return usersOf(req, 'Spread', 'post', S.idOf(req.params.post), false); },
};

for (const [name, fn] of Object.entries(lists)) Parse.Cloud.define(name, async req => (await fn(req)) || []);

module.exports = { FEED_KM };
