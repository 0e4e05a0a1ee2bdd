package com.opera.android.pay.protocolhandler;

class ProtocolApkInstaller$ApkInstallerID {
}
