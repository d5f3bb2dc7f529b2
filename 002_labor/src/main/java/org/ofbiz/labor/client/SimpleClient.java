/*
 * Downloads an update package from a socket file server whose host and port are read once, by the
 * static initializer, from updateserver.properties in the working directory. downLoadUpdatePackage
 * sends a "filename:<name>" request line, then reads reply lines until it gets "bye", end of
 * stream, or a "filename:" reply. On "filename:valid" it copies the rest of the socket stream into
 * updateDownload/laborupdatepackage.zip under the working directory. It returns an empty string
 * when no error was detected, otherwise a localized message from syscfgmgrUiLabels.
 */
package org.ofbiz.labor.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import org.ofbiz.base.util.UtilProperties;

/**
 * 通过 Socket 从更新服务器下载更新包的简单客户端，服务器地址读取自 updateserver.properties
 */

public class SimpleClient {

	public final static String resourceWebapp = "syscfgmgrUiLabels";
	/**
	 * Zero means "not configured". It stays zero when the properties file is missing or has no
	 * port key, and downLoadUpdatePackage refuses to connect in that case.
	 */
	private static int DEFAULT_PORT = 0;
	private static String DEFAULT_HOST = "";
	/**
	 * Loaded from the same properties file but not read anywhere in this class; exposed for other
	 * callers.
	 */
	public static String getupdateinfohost;
	public static String getupdateinfoport;

	static {
		Properties pro = new Properties();
		String path = System.getProperty("user.dir");
		path = path + File.separator + "updateserver.properties";
		try {
			// A missing or unreadable file is only printed, so every field keeps its default and
			// later downloads fail with the connection-error message.
			pro.load(new FileInputStream(new File(path)));
			getupdateinfohost = pro.getProperty("getupdateinfohost");
			getupdateinfoport = pro.getProperty("getupdateinfoport");
			DEFAULT_HOST = pro.getProperty("host");
			String port = pro.getProperty("port");
			if (port != null) {
				// Surrounding whitespace is tolerated; for example, "8090 " gives 8090.
				DEFAULT_PORT = Integer.parseInt(port.trim());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String downLoadUpdatePackage(String filename) {
		Locale local = Locale.getDefault();
		String host = DEFAULT_HOST;
		String result = "";
		int port = DEFAULT_PORT;
		Socket theSocket = null;
		PrintWriter out = null;
		DataInputStream in = null;
		// Host is null when the properties file lacks a host key, because getProperty returns null
		// for missing keys.
		if (host == null || "".equals(host) || port == 0) {
			System.out.println("未找到更新服务器的配置信息，无法更新");
			result = UtilProperties.getMessage(resourceWebapp,
					"labor_download_updatepackage_connection_server_error", local);
			return result;
		}

		try {
			theSocket = new Socket(host, port);
			// The 30-second read timeout surfaces as an IOException, which the catch below reports
			// as a connection error.
			theSocket.setSoTimeout(30 * 1000);
			// 应答行与随后的文件内容从同一个缓冲流读取，文件开头不会被读行时预读掉
			in = new DataInputStream(new BufferedInputStream(theSocket
					.getInputStream()));
			out = new PrintWriter(theSocket.getOutputStream());
			System.out.println("Connected to the simple file server");
			out.println("filename:" + filename);
			out.flush();
			String fromServer;
			while (!theSocket.isClosed()) {
				// Lines that are neither "bye" nor a filename reply are ignored and the loop reads
				// the next one.
				if ((fromServer = in.readLine()) != null) {
					if (fromServer.equals("bye")) {
						break;
					} else if (fromServer.startsWith("filename")) {
						// For the reply "filename:valid", split gives ["filename", "valid"], so
						// element 1 is compared.
						if (fromServer.split(":")[1].equals("valid")) {
							System.out.println("Downloading...");
							String path = System.getProperty("user.dir");
							String savepath = path + "/updateDownload";
							File downloadPath = new File(savepath);
							if (!downloadPath.exists())
								downloadPath.mkdir();
							System.out.println("==========================="
									+ savepath + "/laborupdatepackage.zip");
							savepath += "/laborupdatepackage.zip";
							File newFile = new File(downloadPath,
									"laborupdatepackage.zip");

							// An older package at the same path is replaced rather than appended
							// to.
							if (newFile.exists())
								newFile.delete();
							newFile.createNewFile();

							RandomAccessFile raf = new RandomAccessFile(
									newFile, "rw");
							InputStream fileInput = in;
							int num;
							byte[] buf = new byte[2048];
							// The protocol sends no length, so end of stream marks the end of the
							// file.
							while ((num = fileInput.read(buf)) != -1) {
								raf.write(buf, 0, num);
								raf.skipBytes(num);
							}
							in.close();
							raf.close();
							result = "";
							System.out.println("File download is finished");
						} else {
							System.out.println("文件无效，无法下载更新包");
							result = UtilProperties
									.getMessage(
											resourceWebapp,
											"labor_download_updatepackage_file_error",
											local);
						}
						// Whichever branch ran, only the first filename reply is handled before
						// the session is ended.
						break;
					}
				} else {
					break;
				}
			}
			out.println("bye");
			out.flush();
			out.close();
			in.close();
			theSocket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result = UtilProperties
					.getMessage(
							resourceWebapp,
							"labor_download_updatepackage_connection_server_error",
							local);
		} catch (IOException e) {
			e.printStackTrace();
			result = UtilProperties
					.getMessage(
							resourceWebapp,
							"labor_download_updatepackage_connection_server_error",
							local);
			;
			System.out.println("无法连接更新服务器");
		}

		return result;
	}

	/**
	 * Manual entry point that requests "1.0.zip" with the configured server.
	 */
	public static void main(String[] args) {
		downLoadUpdatePackage("1.0.zip");
	}

}
