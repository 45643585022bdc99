package gcd.bint.service;

interface IVideoRecordServiceCallback {
    void onStartCommand();
    void start(String filePath);
    void stop();
    void onDestroy();
}
