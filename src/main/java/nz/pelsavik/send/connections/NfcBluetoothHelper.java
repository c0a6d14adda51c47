package nz.pelsavik.send.connections;

/**
 * Placeholder for NFC-assisted bluetooth pairing on pre-Beam devices; it has no members yet.
 */
public class NfcBluetoothHelper {
}
