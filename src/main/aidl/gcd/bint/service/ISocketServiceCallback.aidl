package gcd.bint.service;

interface ISocketServiceCallback {
    void onStartCommand();
    void onConnect();
    void onDisconnect();
    void onDestroy();
}
