// Stand-in for the app's backend on 127.0.0.1: parse-server (with the app's cloud code in cloud/)
// mounted at /parse, and beside it, in the same express app, the Google web APIs and the geo-IP
// lookup the app calls (google.js). Started by start.sh; data under $STUB_DATA_DIR (default ./data).
const path = require('path');
const fs = require('fs');

const DATA = path.resolve(process.env.STUB_DATA_DIR || path.join(__dirname, 'data'));
const PORT = +(process.env.STUB_PORT || 1337);
const PG_PORT = +(process.env.STUB_PG_PORT || 5433);
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;

fs.mkdirSync(DATA, { recursive: true });
process.chdir(DATA); // the files adapter keeps files under ./files, parse-server its logs under ./logs

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const FolderMailAdapter = require('./mail-adapter');
const FolderPushAdapter = require('./push-adapter');

async function main() {
  const api = new ParseServer({
    databaseURI: `postgres://postgres@127.0.0.1:${PG_PORT}/evdedex`,
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    restAPIKey: 'YOUR_PARSE_REST_KEY',
    masterKey: process.env.STUB_MASTER_KEY || 'evdedex-stub-master-key',
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'HereNow',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    filesAdapter: new FSFilesAdapter(),
    emailAdapter: FolderMailAdapter({ dir: path.join(DATA, 'mail') }),
    push: { adapter: FolderPushAdapter({ dir: path.join(DATA, 'push') }) },
    encodeParseObjectInCloudFunction: true,
    logLevel: process.env.STUB_LOG_LEVEL || 'warn',
  });
  await api.start();

  const app = express();
  let ready = false; // health answers once the schema is made (schema.js needs the server listening)
  app.use('/parse/health', (req, res, next) => (ready ? next() : res.status(503).json({ status: 'starting' })));
  // Volley caches function answers (the lists' first page) by the response's max-age.
  app.use('/parse/functions', (req, res, next) => { res.set('Cache-Control', 'max-age=86400'); next(); });
  // The operators' pushes through the REST API reach every matching installation, as cloud code's
  // own do (FolderPushAdapter.everyDevice).
  app.use('/parse/push', express.json(), (req, res, next) => {
    const where = req.body && req.body.where;
    if (where && typeof where === 'object') req.body.where = FolderPushAdapter.everyDevice(where);
    next();
  });
  app.use('/parse', api.app);
  require('./google')(app);
  await new Promise(resolve => app.listen(PORT, '127.0.0.1', resolve));
  await require('./cloud/schema')();
  ready = true;
  console.log(`stub server on ${SERVER_URL}`);
}

main().catch((e) => { console.error(e); process.exit(1); });
