// Local stand-in backend: cloud code for the Parse Server run here, written from the app's calls.
// sendEmail has no mail server: each message becomes a file in ../outbox/.
const fs = require('fs');
const path = require('path');

const outbox = path.join(__dirname, '..', 'outbox');
let mailCounter = 0;

Parse.Cloud.define('sendEmail', async function (request) {
  const p = request.params;
  fs.mkdirSync(outbox, { recursive: true });
  mailCounter++;
  const file = path.join(outbox, Date.now() + '-' + String(mailCounter).padStart(4, '0') + '.txt');
  await fs.promises.writeFile(file, 'To: ' + p.toEmail + '\nSubject: ' + p.subject + '\n\n' + p.body + '\n');
  return 'sent';
});

Parse.Cloud.define('createNewMobileOperator', async function (request) {
  const p = request.params;
  const operator = new Parse.Object('Operator');
  await operator.save({
    countryName: p.countryName, countryIsoCode: p.countryIsoCode, operatorName: p.operatorName,
    mccMnc: p.mccMnc, mcc: Number(p.mcc), mnc: Number(p.mnc), isWellConfigured: false,
  }, { useMasterKey: true });
  return operator.id;
});

Parse.Cloud.define('getInvitationSenderName', async function (request) {
  const user = await new Parse.Query(Parse.User).get(request.params.senderId, { useMasterKey: true });
  return user.get('name');
});

// A new Invitation credits its sender (the _User whose objectId is senderId).
Parse.Cloud.afterSave('Invitation', async function (request) {
  if (request.object.existed()) {
    return;
  }
  const sender = new Parse.User();
  sender.id = request.object.get('senderId');
  sender.increment('bonusPoints', 10);
  sender.increment('nbConfirmedInvitations', 1);
  await sender.save(null, { useMasterKey: true });
});
