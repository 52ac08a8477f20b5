// Stand-in for the app's Parse backend: the classes and fields it uses, made at start-up (through
// Parse.Schema with the master key) so that queries on a fresh database find every column.
const SCHEMA = {
  _User: 'alias:String bio:String karma:Number karmaStr:String profile48px:File profile256px:File ' +
    'ambientNotificationsEnabled:Boolean userType:String authProvider:String',
  _Installation: 'user:_User lastLocation:GeoPoint lastLocationAt:Date stable:Boolean stableChangedAt:Date ' +
    'lastHeartbeatAt:Date heartbeatLocation:Object city:String',
  Hubs: 'name:String description:String user:_User location:GeoPoint suggestRadius:Number saves:Number numberOfPosts:Number ' +
    'image:File timeOfLastPost:Date lastPostByUser:_User latestPost:Posts referer:String',
  Posts: 'comment:String user:_User hub:Hubs replyTo:Posts image:File location:GeoPoint clickLocation:Object placeJSON:Object ' +
    'locationString:String googlePlaceId:String isLocationBoxClickable:Boolean spreads:Number numberOfReplies:Number ' +
    'reports:Number spam:Boolean referer:String context:String',
  Notifications: 'toUser:_User byUser:_User type:String displayString:String post:Posts thumbnail:File active:Boolean',
  Spread: 'user:_User post:Posts',
  Subscription: 'user:_User post:Posts',
  HubSave: 'user:_User hub:Hubs',
  HubBan: 'user:_User hub:Hubs',
  Report: 'user:_User post:Posts',
  Feedback: 'user:_User feedback:String',
  Referrer: 'user:_User installationId:String type:String code:String',
  PushReceipt: 'user:_User pushId:String category:String action:String',
};
const BASIC = ['String', 'Number', 'Boolean', 'Date', 'File', 'GeoPoint', 'Object', 'Array'];

module.exports = async function ensureSchema() {
  for (const [cls, spec] of Object.entries(SCHEMA)) {
    const schema = new Parse.Schema(cls);
    const have = await schema.get().then(s => s.fields, () => null);
    let added = 0;
    for (const field of spec.split(' ')) {
      const [name, type] = field.split(':');
      if (have && have[name]) continue;
      added++;
      if (BASIC.includes(type)) schema.addField(name, type); else schema.addPointer(name, type);
    }
    if (!have) await schema.save(); else if (added) await schema.update();
  }
};
