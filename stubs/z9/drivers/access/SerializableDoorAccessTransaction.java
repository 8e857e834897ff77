// Stand-in for the host platform's class of the same name: a detached copy of a DoorAccessTransaction.
package z9.drivers.access;

public class SerializableDoorAccessTransaction extends DoorAccessTransaction {
}
