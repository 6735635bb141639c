/*
 * Holds the current paired list in memory, loaded from the repository when the object is built and
 * saved back after each change. Every write is a read-modify-write done under recordsLock, which
 * persists the list inside that lock. Connect and disconnect requests are passed to the injected
 * functions. delete coordinates firmware forgetting, disconnecting, bond removal and removing the
 * local record.
 */
package com.fenranix.cuso4__v1.ble

class PairedDeviceRegistry(
    private val repository: PairedDeviceRepository,
    private val connect: (String) -> ConnectionArbiter.UserRequest,
    private val disconnect: () -> ConnectionArbiter.UserRequest,
    private val firmwarePairing: FirmwarePairingPort = NoopFirmwarePairingPort,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val recordsLock = Any()

    // Volatile lets all() read the newest list without taking the lock, while writers lock so that
    // two updates can't overwrite each other.
    @Volatile
    private var records: List<PairedDevice> = repository.load()

    fun all(): List<PairedDevice> = records

    fun onConnected(mac: String, name: String?, sn: Long = 0L): PairedDevice? {
        val normalized = mac.trim()
        if (normalized.isEmpty()) return null
        // The time is read before the lock is taken, so it becomes lastConnectedAt for this
        // connection.
        val now = clock()
        return synchronized(recordsLock) {
            records = PairedDevice.upsert(
                records = records,
                record = PairedDevice(
                    mac = normalized,
                    sn = sn,
                    name = PairedDevice.sanitizeName(name),
                    lastConnectedAt = now,
                ),
            )
            persist()
            // Returns the merged entry, whose sn or name may come from the older record.
            records.firstOrNull { it.normalizedMac() == PairedDevice(normalized).normalizedMac() }
        }
    }

    fun onSnResolved(mac: String, sn: Long) {
        synchronized(recordsLock) {
            val next = PairedDevice.updateSn(records, mac, sn)
            // Data-class equality compares contents, so the save is skipped for an unknown MAC, an
            // sn at or below zero, or an unchanged sn.
            if (next != records) {
                records = next
                persist()
            }
        }
    }

    fun requestConnect(mac: String): ConnectionArbiter.UserRequest = connect(mac.trim())

    fun requestDisconnect(): ConnectionArbiter.UserRequest = disconnect()

    fun delete(mac: String, connectedMac: String?): PairedDeleteResult {
        val normalized = mac.trim().uppercase()
        if (normalized.isEmpty()) return PairedDeleteResult.Rejected(ConnectionArbiter.RejectReason.INVALID_TARGET)
        // The comparison ignores case and surrounding spaces, and a null connectedMac means no
        // match.
        val isDeletingConnectedDevice = connectedMac?.trim()?.uppercase() == normalized
        // The firmware is asked to forget the device only when it is connected, and this happens
        // before the disconnect.
        val firmwareAccepted = if (isDeletingConnectedDevice) {
            firmwarePairing.forgetDevice(normalized)
        } else {
            false
        }
        if (isDeletingConnectedDevice) {
            val request = requestDisconnect()
            // A rejected disconnect returns early, so the bond and the local record are both kept.
            // REMOTE_OCCUPIED is used when the request gives no reason.
            if (!request.accepted) {
                return PairedDeleteResult.Rejected(request.rejectReason() ?: ConnectionArbiter.RejectReason.REMOTE_OCCUPIED)
            }
        }

        // This runs for both connected and unconnected targets, before the local record is
        // removed.
        firmwarePairing.removeBond(normalized)

        synchronized(recordsLock) {
            records = PairedDevice.remove(records, normalized)
            persist()
        }
        // LocalOnly means the device wasn't connected. Forgotten and FirmwareRejected report how
        // the firmware answered forgetDevice.
        return when {
            !isDeletingConnectedDevice -> PairedDeleteResult.LocalOnly
            firmwareAccepted -> PairedDeleteResult.Forgotten
            else -> PairedDeleteResult.FirmwareRejected
        }
    }

    private fun persist() {
        repository.save(records)
    }
}
