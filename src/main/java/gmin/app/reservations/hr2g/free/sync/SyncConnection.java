package gmin.app.reservations.hr2g.free.sync;

/**
 * The link SyncWorker sends its packets over: one call to send is one packet for the peer.
 */
public interface SyncConnection {

    void send(byte[] packet);

    void flush();
}
