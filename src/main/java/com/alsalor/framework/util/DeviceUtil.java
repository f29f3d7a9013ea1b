/*
 * Gathers device identifiers and network details: OS name, model plus SDK level, telephony device
 * id, Android id, first IPv4 address and MAC address. A lookup that fails is logged and replaced
 * by a fallback, either a fixed "unknow-..." string or "". getUUID combines the two ids into a
 * hashed identifier. When external storage is mounted, it stores that id with a check value in an
 * encrypted file and may return the stored id on later calls.
 */
package com.alsalor.framework.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil {

	private static final String OS = "android";

	public static String getOS() {
		return OS;
	}

	/**
	 * The result is URL-encoded: model "Pixel 5" on SDK 30 gives "Pixel+5_30".
	 */
	public static String getDeviceType() {
		String deviceType = null;

		String model = android.os.Build.MODEL;
		int version = Build.VERSION.SDK_INT;
		if (model == null) {
			model = "unknowMobile";
		}
		deviceType = String.format("%s_%d", model, version);

		try {
			deviceType = URLEncoder.encode(deviceType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.log(e);
		}

		return deviceType;
	}

	/**
	 * Falls back to "unknow-deviceId" when the lookup throws, for example without phone-state
	 * permission, or returns null.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			LogUtil.log(e);
		}
		if (deviceId == null) {
			deviceId = "unknow-deviceId";
		}
		return deviceId;
	}

	public static String getAndroidId(Context context) {
		String androidId = null;

		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtil.log(e);
		}
		if (androidId == null) {
			androidId = "unknow-androidId";
		}

		return androidId;
	}

	@SneakyThrows
	public static String getUUID(Context context) {
		String deviceId = getDeviceId(context);
		String androidId = getAndroidId(context);
		// The Android id hash fills the high 64 bits; the device id hash fills the upper half of
		// the low 64 bits, leaving its lowest 32 bits zero.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode()) << 32);
		String uuid = deviceUuid.toString();
		uuid = StringUtil.md5String(uuid);
		LogUtil.log("UUID", uuid);
		
		// Check value stored next to the id and compared with the stored one on later reads.
		String valuate = StringUtil.md5String(uuid+"98pk");
		
		String state = Environment.getExternalStorageState();

		// 判断SD卡是否存在，并且是否具有读写权限
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String IndexFilePath = Environment.getExternalStorageDirectory() + File.separator + ".cyplatform/native/devicesData.data";
			File file = new File(IndexFilePath);
			try {
				// First run: creates any missing directories and the file, then writes the id and
				// check value joined by StringUtil.SEPARATOR, encrypted with DESUtil.
				if (!file.exists()) {
					// 有可能目录不存在的问题
					File fileParentDir = file.getParentFile();
					if (!fileParentDir.exists()) {// 判断目录是否存在
						fileParentDir.mkdirs();// 创建父级文件路径
					}
					file.createNewFile();
					StringBuffer buffer = new StringBuffer();
					buffer.append(uuid);
					buffer.append(StringUtil.SEPARATOR);
					buffer.append(valuate);
					DESUtil des = new DESUtil("98pk98pk");
				    String out = des.encryptStr(buffer.toString());
					FileOutputStream dos = new FileOutputStream(file);
					try {
						dos.write(out.getBytes());
						dos.flush();
					} finally {
						dos.close();
					}
				} else {
					// 获取SDCard上该文件的输入流
					FileInputStream stream = null;
					byte[] buffer = null;
					try {
						stream = new FileInputStream(file);
						buffer = new byte[stream.available()];		
						stream.read(buffer);
						stream.close();
					} catch (FileNotFoundException e) {
						LogUtil.log(e);
					} catch (IOException e) {
						LogUtil.log(e);
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								LogUtil.log(e);
							}
						}
					}	
					// When the file could not be opened, buffer is still null and the computed id
					// is returned.
					if (buffer == null) {
						return uuid;
					}
					String devicesTemp = new String(buffer);
					String devices = DESUtil.decrypt("98pk98pk", devicesTemp);
					String fields[] = devices.split(StringUtil.SEPARATOR);
					// Content that does not split into exactly two fields is ignored, and the
					// computed id is kept.
					if(fields.length==2){
						String saveUdid = fields[0];
						String saveValue = fields[1];
						// the stored id is kept when the computed id no longer matches it
						if(!saveValue.equals(valuate)){
							uuid = saveUdid;
						}
					}
				}
			} catch (IOException e) {
				LogUtil.log(e);
			}
		}
		
		return uuid;
	}

	public static String getMacAddressFromWifi(Context context) {
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return mac;
	}

	/**
	 * Looks up the interface holding getIpAddress's address; returns "" when there is no address,
	 * no hardware address or any exception.
	 */
	public static String getMacAddress() {
		String mac = "";
		try {
			String ip = getIpAddress();
			if (!TextUtils.isEmpty(ip)) {
				NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
				byte[] macBytes = ne.getHardwareAddress();
				if (macBytes != null) {
					mac = byte2MacString(macBytes);
				}
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}

		return mac;
	}

	public static String getIpAddress() {
		try {
			Pattern ipv4Pattern = Pattern.compile("((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}");
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The first qualifying address in enumeration order wins; loopback and IPv6
					// addresses are skipped.
					if (!inetAddress.isLoopbackAddress()) {
						String hostAddress = inetAddress.getHostAddress();
						if (!InetAddressUtils.isIPv6Address(hostAddress)) {
							Matcher m = ipv4Pattern.matcher(hostAddress);
							if (m.matches()) {
								return hostAddress;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return "";
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending, and single hex digits get a
	 * leading zero: {0x0A, (byte) 0xFF} gives "0a:ff".
	 */
	private static String byte2MacString(byte[] b) {
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		int len = b.length;
		for (int n = 0; n < len; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs = hs.append('0').append(stmp);
			} else {
				hs = hs.append(stmp);
			}
			if (n != len - 1) {
				hs.append(':');
			}
		}
		return hs.toString();
	}

}
