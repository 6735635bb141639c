/*
 * Shows the nearby BLE devices that the shared DeviceViewModel reports as in pairing mode, and
 * lets the user ask to connect to one. When the view is created it sets up the list, buttons and
 * observers, then either starts a scan or asks for the missing Bluetooth and location permissions.
 * The permission callback starts the scan only if the view still exists. The adapter reads
 * connection, verify and developer-mode state through lambdas, so observers of those values redraw
 * every row.
 */
package com.fenranix.cuso4__v1.ui.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenranix.cuso4__v1.R
import com.fenranix.cuso4__v1.ble.BLEClient
import com.fenranix.cuso4__v1.databinding.FragmentDiscoveredDevicesBinding
import com.fenranix.cuso4__v1.ui.adapter.DeviceAdapter
import com.fenranix.cuso4__v1.ui.device.DeviceNotices
import com.fenranix.cuso4__v1.ui.device.UserNotice
import com.fenranix.cuso4__v1.util.DeveloperMode
import com.fenranix.cuso4__v1.viewmodel.DeviceViewModel

/**
 * Discovered Devices Fragment - Scan and show discovered devices in pairing mode
 */
class DiscoveredDevicesFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentDiscoveredDevicesBinding? = null
    private val binding get() = _binding!!

    private val viewModel: DeviceViewModel by activityViewModels()

    private lateinit var adapter: DeviceAdapter

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            // The result can arrive after the view was destroyed, and startScanning would then
            // throw on the null binding.
            if (_binding != null) {
                startScanning()
            }
        } else {
            // The fragment may already be detached, so the toast is skipped rather than calling
            // requireContext.
            context?.let {
                Toast.makeText(it, getString(R.string.need_permissions), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDiscoveredDevicesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        setupButtons()
        setupObservers()

        if (viewModel.hasBluetoothPermissions) {
            startScanning()
        } else {
            requestPermissions()
        }
    }

    private fun setupRecyclerView() {
        // The lambdas read the view model's current values each time the adapter calls them, not a
        // snapshot taken here.
        adapter = DeviceAdapter(
            onConnectClick = { device -> confirmConnect(device) },
            connectedMac = { viewModel.connectedMac.value },
            verifyResult = { viewModel.verifyResult.value },
            developerMode = { DeveloperMode.isEnabled() }
        )

        binding.rvDevices.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@DiscoveredDevicesFragment.adapter
        }
    }

    private fun setupButtons() {
        binding.btnScan.setOnClickListener {
            if (viewModel.hasBluetoothPermissions) {
                startScanning()
            } else {
                requestPermissions()
            }
        }

        binding.btnStopScan.setOnClickListener {
            stopScanning()
        }
    }

    private fun setupObservers() {
        // Only pairing-mode devices are shown and counted; for example, five scanned devices with
        // two in pairing mode show a count of 2 and hide the empty text.
        viewModel.scannedDevices.observe(viewLifecycleOwner) { devices ->
            val pairingDevices = devices.filter { viewModel.isPairingModeDevice(it) }
            adapter.submitList(pairingDevices)
            binding.tvDeviceCount.text = getString(R.string.scanned_count, pairingDevices.size)
            binding.tvEmptyDevices.visibility = if (pairingDevices.isEmpty()) View.VISIBLE else View.GONE
        }

        // The list contents do not change here, so all rows are rebound to re-read the connected
        // MAC through the adapter's lambda.
        viewModel.connectedMac.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
        }

        viewModel.verifyResult.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
        }

        DeveloperMode.enabled.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun confirmConnect(device: BLEClient.DeviceInfo) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.action_connect)
            .setMessage(R.string.discovered_pairing_hint)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val result = viewModel.requestConnect(device.device.address)
                if (!result.accepted) {
                    showNotice(DeviceNotices.forReject(result.rejectReason()))
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showNotice(notice: UserNotice) {
        val builder = AlertDialog.Builder(requireContext())
            .setMessage(notice.messageRes)
            .setPositiveButton(R.string.common_confirm, null)
        // Some notices carry no title, and the dialog then shows only the message.
        notice.titleRes?.let { builder.setTitle(it) }
        builder.show()
    }

    private fun startScanning() {
        binding.btnScan.text = getString(R.string.scanning)
        // Disabling the button blocks a second scan start while one is running; only stopScanning
        // enables it again.
        binding.btnScan.isEnabled = false
        binding.btnStopScan.visibility = View.VISIBLE
        viewModel.startScan()
    }

    private fun stopScanning() {
        binding.btnScan.text = getString(R.string.scan_device)
        binding.btnScan.isEnabled = true
        binding.btnStopScan.visibility = View.GONE
        viewModel.stopScan()
    }

    /**
     * Only permissions not yet granted are requested; if none are missing nothing is launched, so
     * no callback fires and no scan starts from this path.
     */
    private fun requestPermissions() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(android.Manifest.permission.BLUETOOTH_SCAN)
        }
        if (ContextCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (ContextCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment does not hold the destroyed view tree; later
        // binding access throws.
        _binding = null
    }
}
