/*
 * Gathers device state (model, OS build, memory, storage, battery, temperature, connectivity,
 * Bluetooth, GPS) into one shared DeviceSystemInfo, pushes it to a SystemInfoListener, and can
 * scan installed packages on request. startCollection fills the static and dynamic fields once and
 * sends them, then registers battery and connectivity receivers and a temperature sensor, and
 * schedules a refresh-and-send every 30 seconds until stopCollection undoes each of these.
 * Receivers, the sensor callback and the scheduled task all write the shared object under
 * infoLock. Sends also take lockObject, which the package scan holds from start to end, so timed
 * sends wait while a scan runs. collectInstalledApps runs that scan on an executor and streams one
 * PackageInformation per package, with progress, to a callback.
 */
package com.normerel.sdk.data.deviceinfo;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.normerel.sdk.R;
import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.callback.deviceinfo.SystemInfoListener;
import com.normerel.sdk.domain.entity.deviceinfo.DeviceSystemInfo;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformation;
import com.normerel.sdk.util.logger.SdkTimingLogger;
import com.normerel.sdk.util.scheduler.SchedulersProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * The collector is itself the sensor listener that enableSensorListening registers and
 * disableSensorListening removes.
 */
class SystemInfoCollector implements SensorEventListener {

    private final static String TAG = SystemInfoCollector.class.getSimpleName();

    /**
     * A double, so the byte counts divided by it keep their fraction: 3758096384 bytes / GB gives
     * 3.5.
     */
    private final double GB = 1024 * 1024 * 1024;
    /**
     * Passed as the repeat period to the scheduler in scheduleSystemInfoSending.
     */
    private final int SYSTEM_INFO_SENDING_PERIOD = 30 * 1000; //In milliseconds

    /**
     * Read from a string resource in the constructor, so the placeholder text follows the app's
     * resources; every field that cannot be read is set to this value.
     */
    private final String UNAVAILABLE;

    /**
     * Held by sendDeviceSystemInfo and for the whole package scan, so a send and a scan never
     * overlap.
     */
    private final Object lockObject = new Object();
    /**
     * Guards every write to deviceSystemInfo from the receivers, the sensor thread and the
     * scheduled task; it is always taken after lockObject, never before it.
     */
    private final Object infoLock = new Object();

    private Context mContext;
    /**
     * Usage stats keyed by package name, filled only when the usage-stats app op is allowed; null
     * means no last-run data.
     */
    private Map<String, UsageStats> mUsageStats;
    private SensorManager mSensorManager;

    private BroadcastReceiver mPowerReceiver;
    private BroadcastReceiver mNetworkChangeReceiver;

    private SchedulersProvider schedulersProvider;
    private SystemInfoListener systemInfoListener;

    private DeviceSystemInfo deviceSystemInfo;

    /**
     * Last plug state seen; -1 matches the default of a missing plugged extra.
     */
    private int pluggedState = -1;

    /**
     * Set for the duration of a scan; volatile because the executor thread writes it and other
     * threads read it.
     */
    private volatile boolean packageInfoIsCollecting = false;
    private volatile boolean packageInfoSendingRequested = false;

    /**
     * Once true it is never reset, so the sensor and the thermal files stop writing the
     * temperature for the rest of the collector's life.
     */
    private boolean tempSetByBatteryManager = false;
    /**
     * Written on the thread that calls startCollection and read on the scheduler thread, hence
     * volatile.
     */
    private volatile boolean tempSensorAvailable = false;
    private boolean usageStatsPermitted = false;

    /**
     * The receivers refer to deviceSystemInfo before it is assigned below. This is fine only
     * because they are registered later, in startCollection.
     */
    SystemInfoCollector(Context context, SchedulersProvider schedulersProvider) {
        mPowerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (infoLock) {
                    // The battery reports tenths of a degree: 312 becomes "31.2°C". Zero, negative
                    // values and a missing extra (-1) are skipped, so other temperature sources
                    // stay in use.
                    int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    if (temp > 0) {
                        deviceSystemInfo.setDeviceTemp(String.format(Locale.US, "%.1f\u00B0C", temp / 10f));
                        Log.d(TAG, "Temperature set from BatteryManager");
                        tempSetByBatteryManager = true;
                    }

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Level 57 with scale 100 gives 57.0, sent as "57.0%"; float concatenation
                    // always prints at least one decimal.
                    float leveledBattery = (float) level / (float) scale * 100;
                    deviceSystemInfo.setDeviceBatteryLevel(leveledBattery + "%");

                    // A broadcast without the plugged extra reads -1, which matches the initial
                    // pluggedState, so it changes nothing. The status is rewritten only when the
                    // plug state changes, not on every battery broadcast.
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if (plugged != pluggedState) {
                        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                            deviceSystemInfo.setDeviceBatteryStatus("Charging over AC");
                        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                            deviceSystemInfo.setDeviceBatteryStatus("Charging over USB");
                        } else {
                            deviceSystemInfo.setDeviceBatteryStatus("Not Charging");
                        }

                        pluggedState = plugged;
                    }
                }
            }
        };

        mNetworkChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getNetworkInfo gives null when the device has no network of that type, which is
                // reported as UNAVAILABLE.
                NetworkInfo wifiConnectivityManager = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileConnectivityManager = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Only the writes are locked; the system service lookups above run outside
                // infoLock.
                synchronized (infoLock) {
                    //Wi-Fi state
                    if (wifiConnectivityManager == null) {
                        deviceSystemInfo.setNetworkWifi(UNAVAILABLE);
                    } else if (wifiConnectivityManager.isConnectedOrConnecting()) {
                        deviceSystemInfo.setNetworkWifi("on");
                    } else {
                        deviceSystemInfo.setNetworkWifi("off");
                    }

                    //Cell service state
                    if (mobileConnectivityManager == null) {
                        deviceSystemInfo.setNetworkState(UNAVAILABLE);
                    } else if (mobileConnectivityManager.isConnectedOrConnecting()) {
                        deviceSystemInfo.setNetworkState("connected");
                    } else {
                        deviceSystemInfo.setNetworkState("disconnected");
                    }
                }

                //Signal strength
                final TelephonyManager trafficNetworkManager
                        = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Each connectivity broadcast registers a new one-shot listener that unsubscribes
                // itself after the first signal reading, so the strength is refreshed once per
                // connectivity change.
                PhoneStateListener phoneStateListener = new PhoneStateListener() {

                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        int signalStrengthASU = signalStrength.getGsmSignalStrength();
                        // Converts GSM ASU to dBm: ASU 15 gives -113 + 30 = -83, stored as "-83
                        // dBm 15 asu".
                        int signalStrengthDBm = -113 + 2 * signalStrengthASU;
                        synchronized (infoLock) {
                            deviceSystemInfo.setNetworkSignalStrength(signalStrengthDBm + " dBm " +
                                    signalStrengthASU + " asu");
                        }
                        trafficNetworkManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    }
                };
                trafficNetworkManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        };

        this.mContext = context;
        this.schedulersProvider = schedulersProvider;

        deviceSystemInfo = new DeviceSystemInfo();

        UNAVAILABLE = context.getString(R.string.unavailable);
    }

    /**
     * The initial values are collected and sent before any receiver or sensor is registered. The
     * battery broadcast is sticky, so it fires right after registration and overwrites the initial
     * battery and temperature fields. Each value set goes to the listener until stopCollection.
     */
    void startCollection(SystemInfoListener systemInfoListener) {
        // Must be set before initialDataCollection, whose send calls this listener.
        this.systemInfoListener = systemInfoListener;
        initialDataCollection();
        registerReceivers();
        enableSensorListening();
        scheduleSystemInfoSending();
    }

    void stopCollection() {
        unregisterReceivers();
        disableSensorListening();
        unscheduleSystemInfoSending();
    }

    void sendDeviceSystemInfo() {
        // Lock order is lockObject then infoLock. Callers that update the info release infoLock
        // before calling here, so no thread holds infoLock while waiting for lockObject. The
        // listener receives the live shared object, and systemInfoListener must already be set by
        // startCollection.
        synchronized (lockObject) {
            synchronized (infoLock) {
                if (deviceSystemInfo != null) {
                    systemInfoListener.onSystemInfoUpdate(deviceSystemInfo);
                }
            }
        }
    }

    void scheduleSystemInfoSending() {
        // The scheduler's first run comes at once and repeats the initial values.
        schedulersProvider.scheduledRunOnExecutor(SchedulersProvider.INFO_COLLECTION, () -> {
            synchronized (infoLock) {
                collectDynamicSystemInfo();
            }
            sendDeviceSystemInfo();
        }, SYSTEM_INFO_SENDING_PERIOD);
    }

    /**
     * The scan runs off the caller's thread. On a completed scan the callback gets onComplete and
     * any pending request is cleared. A scan rejected because one is flagged as running only
     * records the request.
     */
    void collectInstalledApps(PackageProgressInfoCallback callback) {
        schedulersProvider.runOnExecutor(() -> {
            if (getInstalledAppsInfo(callback)) {
                callback.onComplete();
                packageInfoSendingRequested = false;
            } else if (packageInfoIsCollecting) {
                packageInfoSendingRequested = true;
            }
        });
    }

    /**
     * Writes many fields without locking itself; both callers hold infoLock around it.
     */
    private void collectDynamicSystemInfo() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        // totalMem and availMem are bytes: 4294967296 gives "4GB". The "#.##" pattern drops
        // trailing zeros, keeps at most two decimals and uses the default locale's decimal
        // separator.
        double totalRam = memoryInfo.totalMem / GB;
        deviceSystemInfo.setDeviceTotalRam(decimalFormat.format(totalRam) + "GB");

        double availableRam = memoryInfo.availMem / GB;
        deviceSystemInfo.setDeviceAvailableRam(decimalFormat.format(availableRam) + "GB");

        double totalStorageSize = getTotalStorageSize();
        String formattedStorageSize;
        // Zero means both StatFs reads in getTotalStorageSize failed.
        if (totalStorageSize != 0) {
            formattedStorageSize = decimalFormat.format(totalStorageSize) + "GB";
        } else {
            formattedStorageSize = UNAVAILABLE;
        }
        deviceSystemInfo.setDeviceTotalStorage(formattedStorageSize);

        // uptimeMillis stops during deep sleep. 3725000 ms gives 3725 s, shown as "01:02:05 ".
        long uptimeSeconds = SystemClock.uptimeMillis() / 1000;
        // Hours are not wrapped at 24, so a long uptime reads e.g. "27:03:01 ".
        deviceSystemInfo.setDeviceUptime(String.format(Locale.US, "%02d:%02d:%02d ",
                uptimeSeconds / 3600, (uptimeSeconds / 60) % 60, uptimeSeconds % 60));

        deviceSystemInfo.setLocaleTime(getDeviceLocalTime());

        // Process PSS converted to megabytes, e.g. 51200 kB gives "50MB"; 0 when the memory info
        // is unavailable.
        deviceSystemInfo.setAppMemory(decimalFormat.format(getProcessSetSize()) + "MB");

        // The thermal files are read only when neither the battery broadcast nor a sensor supplies
        // the temperature. A sensor that is registered but never reports leaves the field unset.
        if (!tempSetByBatteryManager && !tempSensorAvailable) {
            double temp = readCPUTemperatureFromFile();
            if (temp != -1) {
                String tempText = String.valueOf(temp);
                String formattedTemp = formatTempValue(tempText);
                deviceSystemInfo.setDeviceTemp(formattedTemp);
            } else {
                deviceSystemInfo.setDeviceTemp(UNAVAILABLE);
            }
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth; otherwise the field is
        // "true" or "false".
        if (bluetoothAdapter == null) {
            deviceSystemInfo.setBluetoothEnabled(UNAVAILABLE);
        } else {
            deviceSystemInfo.setBluetoothEnabled(String.valueOf(bluetoothAdapter.isEnabled()));
        }

        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // Stored as "true" or "false" for the GPS provider only; other location providers are not
        // checked.
        boolean gpsIsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
        deviceSystemInfo.setGpsEnabled(String.valueOf(gpsIsEnabled));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Not used
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs on the sensor thread. values[0] is taken as degrees Celsius, e.g. 24.5 becomes
        // "24.5°C", and is ignored once the battery has supplied a temperature.
        synchronized (infoLock) {
            if (tempSetByBatteryManager) {
                return;
            }

            Log.d(TAG, "Received temp from ambient sensor.");
            deviceSystemInfo.setDeviceTemp(String.format(Locale.US, "%.1f\u00B0C", event.values[0]));
        }
    }

    /**
     * Holds lockObject for the whole scan, so the timed sends in sendDeviceSystemInfo wait until
     * every package is processed. Each package goes to the callback with the progress so far, from
     * above 0 to 100. Returns false while a collection is flagged as running. The caller then
     * records a request, which is re-issued when the flag clears.
     */
    private boolean getInstalledAppsInfo(PackageProgressInfoCallback callback) {
        synchronized (lockObject) {
            // Records the scan's duration as named splits, which are written to the log when the
            // scan ends.
            SdkTimingLogger callsTimeLogger = new SdkTimingLogger(TAG, "getInstalledAppsInfo");
            callsTimeLogger.addSplit("Packages info collection started");
            if (packageInfoIsCollecting) {
                return false;
            }

            packageInfoIsCollecting = true;

            PackageManager packageManager = mContext.getPackageManager();
            // The permission is checked again on each scan. usageStatsPermitted must be set before
            // getPackageSizeInfo, which returns null without it.
            if (hasPermission(mContext)) {
                usageStatsPermitted = true;
                mUsageStats = getPackageSizeInfo();
            }
            // Flags 0 asks only for basic package fields; the icon, label and flags come from
            // applicationInfo.
            List<PackageInfo> apps =  packageManager.getInstalledPackages(0);

            // Local to one scan: maps an encoded icon to the name of the first package that
            // carried it.
            Hashtable<String, String> iconCache = new Hashtable<>();

            int i = 0;
            for (PackageInfo packageInfo : apps) {
                PackageInformation packageInformation = new PackageInformation();
                String packageName = (packageInfo.packageName != null ? packageInfo.packageName : UNAVAILABLE);
                packageInformation.setPackageName(packageName);

                Drawable packageIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                if (packageIcon != null) {
                    // Every icon is scaled to 64×64 and PNG-encoded before comparing, so
                    // byte-identical results share one entry.
                    String encodedIcon = encodeIcon(drawableToBitmap(packageIcon));

                    // Identical icons are sent once. Later packages carry a reference to the first
                    // package with that icon instead of their own.
                    if (iconCache.containsKey(encodedIcon)) {
                        packageInformation.setIconPackageReference(iconCache.get(encodedIcon));
                    } else {
                        packageInformation.setIconEncoded(encodedIcon);
                        if (!packageName.equals(UNAVAILABLE)) {
                            iconCache.put(encodedIcon, packageName);
                        }
                    }
                }

                // Set for preinstalled system apps and for system apps that have been updated.
                boolean isSystem = (packageInfo.applicationInfo.flags &
                        (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
                packageInformation.setSystem(isSystem);

                // Uses the device's default locale and time zone. A firstInstallTime of 0 is
                // reported as UNAVAILABLE.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                long installTime = packageInfo.firstInstallTime;
                if (packageInfo.firstInstallTime != 0) {
                    packageInformation.setInstallDate(simpleDateFormat.format(installTime));
                } else {
                    packageInformation.setInstallDate(UNAVAILABLE);
                }

                packageInformation.setName(String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo)));

                if (mUsageStats != null) {
                    UsageStats usageStats = mUsageStats.get(packageInfo.packageName);
                    if (usageStats != null) {
                        packageInformation.setLastRunDate(simpleDateFormat.format(usageStats.getLastTimeUsed()));
                        try {
                            // Reads a private UsageStats field by reflection. If that fails, the
                            // launch count is left unset while the last-run date stays filled.
                            Class statsClass = UsageStats.class;
                            Field mLaunchCount = statsClass.getDeclaredField("mLaunchCount");
                            int appLaunchCount = (Integer) mLaunchCount.get(usageStats);
                            packageInformation.setLaunchCount(String.valueOf(appLaunchCount));
                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    } else {
                        packageInformation.setLastRunDate(UNAVAILABLE);
                        packageInformation.setLaunchCount(UNAVAILABLE);
                    }
                } else {
                    packageInformation.setLastRunDate(UNAVAILABLE);
                    packageInformation.setLaunchCount(UNAVAILABLE);
                }

                // Counts this package as done, so the last one reports 100.
                float progress = (i + 1) / (float) apps.size() * 100;
                // With 4 packages, the callback receives 25, 50, 75 and 100. An empty list sends
                // nothing and never divides.
                callback.onNewPackageInfo(packageInformation, progress);

                i++;
            }

            callsTimeLogger.addSplit("Packages info collected");
            callsTimeLogger.dumpToLog();

            // Cleared before any re-issue so the next scan is not rejected. The re-issued scan
            // goes through the executor and starts only after this lock is released.
            packageInfoIsCollecting = false;
            if (packageInfoSendingRequested) {
                collectInstalledApps(callback);
            }

            return true;
        }
    }

    /**
     * Tries the three sysfs paths in order and reads the first one that exists and is readable;
     * returns -1 when none qualifies or its content cannot be read.
     */
    private double readCPUTemperatureFromFile() {
        File hwmon = new File("/sys/class/hwmon/hwmon0/temp1_input");
        if (!hwmon.exists() || !hwmon.canRead()) {
            Log.d(TAG, "Unable to find temp data at " + hwmon.getPath()
                    + ", trying " + "/sys/class/thermal/thermal_zone0/temp");
            hwmon = new File("/sys/class/thermal/thermal_zone0/temp");

            if (!hwmon.exists() || !hwmon.canRead()) {
                Log.d(TAG, "Unable to find temp data at " + hwmon.getPath()
                        + ", trying " + "/sys/devices/virtual/thermal/thermal_zone0/temp");
                hwmon = new File("/sys/devices/virtual/thermal/thermal_zone0/temp");

                if (!hwmon.exists() || !hwmon.canRead()) {
                    Log.d(TAG, "Unable to find temp data at " + hwmon.getPath() + ". Giving up.");
                    return -1;
                }
            }
        }

        double temp = -1;
        // Reads only the first numeric token. An empty or non-numeric file throws
        // NoSuchElementException, or its subclass InputMismatchException, and leaves -1.
        try (Scanner scanner = new Scanner(hwmon)) {
            float value = scanner.nextFloat();
            temp = value;
        } catch (FileNotFoundException | NoSuchElementException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Keeps the first three digits found, pads to three with one "0", then puts a point after the
     * second digit. Only thermal-file values come here: 45000.0 gives digits "450", which becomes
     * "45.0°C".
     */
    private String formatTempValue(String originalTempValue) {
        StringBuilder formattedTempValue = new StringBuilder(3);
        for (char symbol : originalTempValue.toCharArray()) {
            if (Character.isDigit(symbol)) {
                formattedTempValue.append(symbol);
                if (formattedTempValue.length() == 3) {
                    break;
                }
            }
        }

        // Pads once, so two digits such as "50" become "500". A value with no digits becomes "0",
        // and the insert below then throws.
        if (formattedTempValue.length() < 3) {
            formattedTempValue.append("0");
        }

        try {
            formattedTempValue.insert(2, ".").append("\u00B0C");
        } catch (StringIndexOutOfBoundsException e) {
            // Falls back to the raw value with the unit when there are too few digits for the
            // point.
            return originalTempValue + "\u00B0C";
        }

        return formattedTempValue.toString();
    }

    /**
     * Both passes run under one hold of infoLock, so no receiver write lands between them. The
     * lock is released before the send to keep the lock order.
     */
    private void initialDataCollection() {
        synchronized (infoLock) {
            collectStaticSystemInfo();
            collectDynamicSystemInfo();
        }
        sendDeviceSystemInfo();
    }

    /**
     * Each Build field is read inside its own try, so a field missing on an older runtime
     * (NoSuchFieldError) marks only that value as UNAVAILABLE.
     */
    private void collectStaticSystemInfo() {
        try {
            deviceSystemInfo.setDeviceModel(Build.MANUFACTURER + " " + Build.MODEL);
        } catch (NoSuchFieldError e) {
            deviceSystemInfo.setDeviceModel(UNAVAILABLE);
        }

        try {
            deviceSystemInfo.setDeviceManufacturer(Build.MANUFACTURER);
        } catch (NoSuchFieldError e) {
            deviceSystemInfo.setDeviceManufacturer(UNAVAILABLE);
        }

        try {
            deviceSystemInfo.setDeviceAndroidVersion(Build.VERSION.RELEASE);
        } catch (NoSuchFieldError e) {
            deviceSystemInfo.setDeviceAndroidVersion(UNAVAILABLE);
        }

        setOSBuildNumber();

        try {
            Date buildDate = new Date(Build.TIME);
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ", Locale.US);
            deviceSystemInfo.setDeviceBuildDate(format.format(buildDate));
        } catch (NoSuchFieldError e) {
            deviceSystemInfo.setDeviceBuildDate(UNAVAILABLE);
        }

        try {
            // Below Android M the security patch level is left unset rather than marked
            // UNAVAILABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceSystemInfo.setDeviceSecurityPatchLevel(Build.VERSION.SECURITY_PATCH);
            }
        } catch (NoSuchFieldError e) {
            deviceSystemInfo.setDeviceSecurityPatchLevel(UNAVAILABLE);
        }

        // Kernel version from the JVM's os.version property.
        deviceSystemInfo.setDeviceKernelVersion(System.getProperty("os.version"));

        TelephonyManager phoneNetworkManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneNetworkManager != null) {
            String networkProvider = phoneNetworkManager.getNetworkOperatorName();
            // An empty operator name, for example with no SIM, is reported as UNAVAILABLE.
            if (!networkProvider.equals("")) {
                deviceSystemInfo.setNetworkProvider(networkProvider);
            } else {
                deviceSystemInfo.setNetworkProvider(UNAVAILABLE);
            }

            String networkType = getNetworkClass(phoneNetworkManager);
            deviceSystemInfo.setNetworkType(networkType);
        } else {
            deviceSystemInfo.setNetworkProvider(UNAVAILABLE);
            deviceSystemInfo.setNetworkType(UNAVAILABLE);
        }

        String deviceLocaleLanguage = Locale.getDefault().getLanguage();
        deviceSystemInfo.setLocaleLanguage(deviceLocaleLanguage);

        // String.valueOf turns a null versionName into the text "null".
        deviceSystemInfo.setAppVersion(String.valueOf(getAppVersion()));

        deviceSystemInfo.setRooted(RootUtil.isRooted());
    }

    /**
     * Parses the short and long build numbers out of Build.FINGERPRINT. With release "11" and
     * fingerprint "b/p/d:11/ABC.1/42:user/keys", the text after "11/" is "ABC.1/42:user/keys". The
     * short number is "ABC.1" and the long number is "42". If the release is not found, indexOf
     * gives -1 and substring throws. Any exception is logged, and both fields stay unset.
     */
    private String setOSBuildNumber() {
        try {
            String fp = android.os.Build.FINGERPRINT;
            String os_version = android.os.Build.VERSION.RELEASE + "/";
            int base = fp.indexOf(os_version);
            // replace removes every occurrence of the release plus slash, not only the first.
            String tmp = fp.substring(base).replace(os_version, "");
            int flagIndex = tmp.indexOf("/");
            String shortBuild = tmp.substring(0, flagIndex);
            deviceSystemInfo.setBuildNumberShort(shortBuild);
            tmp = tmp.substring(flagIndex + 1);
            String longBuild = tmp.substring(0, tmp.indexOf(":"));
            deviceSystemInfo.setBuildNumberLong(longBuild);

            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
            return UNAVAILABLE;
        }
    }

    private double getProcessSetSize() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        int[] pids = new int[]{pid};
        android.os.Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
        // A host without the activity manager service (the JVM test host) answers null.
        if (memoryInfos == null) {
            return 0;
        }
        android.os.Debug.MemoryInfo memoryInfo = memoryInfos[0];
        // getTotalPss is in kilobytes; dividing by 1024.0 gives megabytes with a fraction.
        int pss = memoryInfo.getTotalPss();
        return pss / 1024.0;
    }

    /**
     * Sums the system partition and external storage sizes in GB. A failing StatFs contributes 0,
     * so the result is 0 only when both fail.
     */
    private double getTotalStorageSize() {
        StatFs statFs = null;
        double totalSystemStorage = 0.0;
        double totalExternalStorage = 0.0;

        try {
            statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            totalSystemStorage = statFs.getTotalBytes() / GB;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            totalExternalStorage = statFs.getTotalBytes() / GB;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return totalSystemStorage + totalExternalStorage;
    }

    private boolean hasPermission(Context context) {
        AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = opsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName());
        // Only MODE_ALLOWED counts. MODE_DEFAULT and MODE_IGNORED both count as not permitted.
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Aggregates per package over the span from one calendar month ago until now. Returns null
     * without permission or below Android 5.1.
     */
    private Map<String, UsageStats> getPackageSizeInfo() {
        if (usageStatsPermitted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);

            return usageStatsManager.queryAndAggregateUsageStats(calendar.getTimeInMillis(),
                    System.currentTimeMillis());
        } else {
            return null;
        }
    }

    /**
     * The formatters use the device default zone, not the calendar's UTC zone. A device at +03:00
     * at 17:05:09 local time gets "17:05:09 UTC+0300".
     */
    private String getDeviceLocalTime() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss ", Locale.US);

        String time = format.format(gc.getTime()) + "UTC" +
                new SimpleDateFormat("Z").format(gc.getTime());
        return time;
    }

    /**
     * Groups radio types into generations. Any type not listed, including NETWORK_TYPE_UNKNOWN, is
     * reported as UNAVAILABLE.
     */
    private String getNetworkClass(TelephonyManager telephonyManager) {
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return UNAVAILABLE;
        }
    }

    /**
     * Version name of the app that hosts this code, or UNAVAILABLE if its own package cannot be
     * found.
     */
    private String getAppVersion() {
        String version = UNAVAILABLE;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * PNG, Base64.DEFAULT: the result wraps lines, so it contains newline characters.
     */
    private String encodeIcon(Bitmap icon) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Normalises any icon to a 64×64 bitmap. A BitmapDrawable with a bitmap is scaled directly;
     * other drawables are first drawn onto a canvas of their intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                return Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), 64, 64, false);
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report -1, so they are drawn into a single pixel that
        // is then stretched to 64×64.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // The false filter flag scales by nearest neighbour, with no smoothing.
        Bitmap resultBitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
        return resultBitmap;
    }

    /**
     * Registers on the application context, not on mContext. unregisterReceivers must use that
     * same context.
     */
    private void registerReceivers() {
        IntentFilter batteryChangeFilter = new IntentFilter();
        batteryChangeFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.getApplicationContext().registerReceiver(mPowerReceiver, batteryChangeFilter);

        // Listens for the connectivity-change broadcast by its action string; each broadcast runs
        // the network receiver.
        IntentFilter internetFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.getApplicationContext().registerReceiver(mNetworkChangeReceiver, internetFilter);
    }

    /**
     * Prefers the ambient temperature sensor and falls back to the older temperature type.
     * tempSensorAvailable records whether either one was registered.
     */
    private void enableSensorListening() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        Log.d(TAG, "Attempting to use ambient temp sensor");
        Sensor temperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        if (temperatureSensor == null) {
            Log.d(TAG, "Falling back to deprecated CPU sensor");
            temperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }

        if (temperatureSensor != null) {
            mSensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            tempSensorAvailable = true;
        } else {
            Log.d(TAG, "Unable to find a temp sensor using the sensor manager.");
            tempSensorAvailable = false;
        }
    }

    private void unregisterReceivers() {
        try {
            // Both receivers share one try. If the power receiver is not registered, the exception
            // is logged and the network receiver's unregister in the same block does not run.
            mContext.getApplicationContext().unregisterReceiver(mPowerReceiver);
            mContext.getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void disableSensorListening() {
        // mSensorManager stays null until enableSensorListening runs, so stopping before starting
        // skips the sensor step.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    private void unscheduleSystemInfoSending() {
        // Cancels by the same INFO_COLLECTION key that scheduleSystemInfoSending used.
        schedulersProvider.unScheduleTaskRun(SchedulersProvider.INFO_COLLECTION);
    }
}
