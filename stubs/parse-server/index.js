// The app's Parse Server: PostgreSQL on 127.0.0.1:5433, http://127.0.0.1:1337/parse, files under .data/files.
const path = require('path');
process.chdir(path.join(__dirname, '.data')); // before parse-server's logger picks ./logs
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

ParseServer.startApp({
  appId: 'parivaar',
  clientKey: 'parivaarClientKey',
  masterKey: 'parivaarMasterKey',
  databaseURI: 'postgres://postgres@127.0.0.1:5433/parivaar',
  serverURL: 'http://127.0.0.1:1337/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  enforcePrivateUsers: false, // the app counts users by username before it signs in
});
