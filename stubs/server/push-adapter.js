// Stand-in for the push service parse-server sends through (GCM on a device, which is not rebuilt
// here): each push it is asked to send is written as a JSON file {installations, payload, date}
// into a folder, as mail-adapter.js keeps mails. installations are the installationIds it goes to,
// payload is the push's data, which Parse's push service hands to the app as "com.parse.Data".
const fs = require('fs');
const path = require('path');

function FolderPushAdapter(options) {
  const dir = options.dir;
  let n = 0;
  return {
    getValidPushTypes() {
      return ['android', 'ios'];
    },
    send(body, installations) {
      fs.mkdirSync(dir, { recursive: true });
      const push = { installations: installations.map(i => i.installationId), payload: body.data, date: new Date().toISOString() };
      fs.writeFileSync(path.join(dir, `${Date.now()}-${String(++n).padStart(6, '0')}.json`), JSON.stringify(push, null, 2));
      return Promise.resolve(installations.map(i => ({ transmitted: true, device: { deviceType: i.deviceType, deviceToken: i.deviceToken } })));
    },
  };
}

// No device registers with GCM here, so no installation holds a deviceToken, and parse-server
// sends a push only to installations with one unless its where names deviceToken itself: this
// where names it, so that a push reaches every installation that matches.
FolderPushAdapter.everyDevice = where => ('deviceToken' in where ? where : Object.assign({ deviceToken: { $ne: '' } }, where));

module.exports = FolderPushAdapter;
