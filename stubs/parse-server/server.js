// Local stand-in backend: runs the real Parse Server here (PostgreSQL, files on disk) for the app,
// loads the seed rows, then listens on http://localhost:1337/parse. Started by start.sh.
// Logs go to stdout only (start.sh sends them to server.log), not to a logs/ folder.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const seed = require('./seed');

// The files adapter writes under the working folder: keep it in this folder (files/).
process.chdir(__dirname);

const config = {
  databaseURI: 'postgres://chargi:chargi@localhost:5432/chargi',
  appId: 'chargi',
  clientKey: 'chargi-client-key',
  masterKey: 'chargi-master-key',
  serverURL: 'http://localhost:1337/parse',
  mountPath: '/parse',
  port: 1337,
  host: '127.0.0.1',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  fileUpload: { enableForPublic: true },
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  // Reading server.app sets up in-process requests, so the seed runs before the port opens
  // and /parse/health answers only once the seed rows are there.
  server.app;
  await seed(Parse);
  await server.startApp(config);
  console.log('chargi backend ready on ' + config.serverURL);
}

main().catch(function (e) {
  console.error(e);
  process.exit(1);
});
