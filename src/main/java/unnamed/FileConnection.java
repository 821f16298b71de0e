package unnamed;

/** The connection type that MessageConnection extends: a DeviceConnection under the name it uses. */
public interface FileConnection extends DeviceConnection {
}
