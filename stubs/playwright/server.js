// STAND-IN part: the real local Playwright browser server (npm playwright-core, Debian's chromium)
// to which the stand-in service hands each connection to its Playwright endpoint. Prints the
// server's ws endpoint on its first line.
const { chromium } = require('playwright-core');

(async () => {
  const server = await chromium.launchServer({
    executablePath: process.env.CHROMIUM || '/usr/bin/chromium',
    headless: true,
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync'],
  });
  console.log(server.wsEndpoint());
  process.stdin.resume();
  process.stdin.on('end', () => server.close().then(() => process.exit(0)));
})();
