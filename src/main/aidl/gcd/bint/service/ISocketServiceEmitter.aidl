package gcd.bint.service;

interface ISocketServiceEmitter {
    void empty();
    void string(String data);
    void bytes(in byte[] data);
}
