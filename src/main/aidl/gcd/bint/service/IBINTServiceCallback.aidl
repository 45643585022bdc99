package gcd.bint.service;

interface IBINTServiceCallback {
    void onStartCommand();
    void systemInfo();
    void rateApp();
    void onDestroy();
}
