// Stand-in for the host platform's enum of the same name.
package z9.om.cred;

public enum CredTechnology {
    BLE_PKOC,
    BLE_ALIRO,
    NFC_ALIRO
}
