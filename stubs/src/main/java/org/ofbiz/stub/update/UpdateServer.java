/*
 * Stands in for the vendor's update site that 002_labor talks to: the SOAP operation
 * hello(nowversion) of /lztupdateweb/services/HelloWorldService (SecurityOPNew.getUpdateInfo,
 * webserverclient) and the line protocol of SimpleClient (filename:<name> -> filename:valid + bytes,
 * or filename:invalid). Packages are the files <version>.zip in one folder; <version>.txt beside a
 * package holds its description ("content").
 *
 * Usage: UpdateServer [packageFolder [updateserver.properties]]
 * (defaults: stubs/update and updateserver.properties in the working directory). It listens where
 * updateserver.properties points the clients: getupdateinfohost:getupdateinfoport for SOAP,
 * host:port for the file protocol.
 */
package org.ofbiz.stub.update;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateServer {

	public static final String SERVICE_PATH = "/lztupdateweb/services/HelloWorldService";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	private final File folder;
	private Server soapServer;
	private ServerSocket fileServer;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		UpdateServer server = start(new File(args.length > 0 ? args[0] : "stubs/update"),
				new File(args.length > 1 ? args[1] : System.getProperty("user.dir") + File.separator + "updateserver.properties"));
		System.out.println("Update server: packages from " + server.folder.getAbsolutePath());
		server.soapServer.join();
	}

	/** Starts a server for the packages in folder, where the settings file points the clients. */
	public static UpdateServer start(File folder, File propFile) throws Exception {
		Properties pro = new Properties();
		try (InputStream in = new FileInputStream(propFile)) {
			pro.load(in);
		}
		UpdateServer server = new UpdateServer(folder);
		server.start(pro.getProperty("getupdateinfohost").trim(), Integer.parseInt(pro.getProperty("getupdateinfoport").trim()),
				pro.getProperty("host").trim(), Integer.parseInt(pro.getProperty("port").trim()));
		return server;
	}

	public void start(String soapHost, int soapPort, String fileHost, int filePort) throws Exception {
		soapServer = new Server();
		ServerConnector connector = new ServerConnector(soapServer);
		connector.setHost(InetAddress.getByName(soapHost).getHostAddress());
		connector.setPort(soapPort);
		soapServer.addConnector(connector);
		soapServer.setHandler(new SoapHandler());
		soapServer.start();

		fileServer = new ServerSocket();
		fileServer.setReuseAddress(true);
		fileServer.bind(new InetSocketAddress(InetAddress.getByName(fileHost), filePort));
		Thread acceptor = new Thread("update-file-server") {
			public void run() {
				acceptLoop();
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws Exception {
		if (fileServer != null) {
			fileServer.close();
		}
		if (soapServer != null) {
			soapServer.stop();
		}
	}

	/**
	 * Packages newer than nowversion as {"vers":[{"ver":..,"content":..}]}, oldest first.
	 */
	public String hello(String nowversion) throws IOException {
		List<String> versions = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (f.isFile() && name.endsWith(".zip")) {
					String ver = name.substring(0, name.length() - 4);
					if (ver.matches("\\d+(\\.\\d+)*") && compareVersions(ver, nowversion) > 0) {
						versions.add(ver);
					}
				}
			}
		}
		versions.sort((a, b) -> compareVersions(a, b));
		JSONArray vers = new JSONArray();
		for (String ver : versions) {
			File info = new File(folder, ver + ".txt");
			String content = info.isFile() ? new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).trim() : "";
			JSONObject obj = new JSONObject();
			obj.put("ver", ver);
			obj.put("content", content);
			vers.add(obj);
		}
		JSONObject result = new JSONObject();
		result.put("vers", vers);
		return result.toString();
	}

	static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = (b == null ? "" : b.trim()).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = i < pa.length ? parsePart(pa[i]) : 0;
			long y = i < pb.length ? parsePart(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parsePart(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** SOAP 1.1 rpc/encoded endpoint of hello(nowversion), as Axis 1.4 Call.invoke sends and reads it. */
	private class SoapHandler extends AbstractHandler {
		public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!SERVICE_PATH.equals(target)) {
				return;
			}
			baseRequest.setHandled(true);
			response.setContentType("text/xml; charset=utf-8");
			if (!"POST".equals(request.getMethod())) {
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
			String body;
			try {
				Element op = operation(request.getInputStream());
				if (op == null || !"hello".equals(op.getLocalName())) {
					throw new IllegalArgumentException("No such operation: " + (op == null ? null : op.getLocalName()));
				}
				Element param = firstChildElement(op);
				String nowversion = param == null ? "" : param.getTextContent();
				String ns = op.getNamespaceURI();
				String open = ns == null || ns.isEmpty() ? "<helloResponse soapenv:encodingStyle=\"" + SOAP_ENC + "\">"
						: "<ns1:helloResponse soapenv:encodingStyle=\"" + SOAP_ENC + "\" xmlns:ns1=\"" + escape(ns) + "\">";
				String close = ns == null || ns.isEmpty() ? "</helloResponse>" : "</ns1:helloResponse>";
				body = open + "<helloReturn xsi:type=\"xsd:string\">" + escape(hello(nowversion)) + "</helloReturn>" + close;
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></soapenv:Fault>";
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
					+ "</soapenv:Body></soapenv:Envelope>";
			byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
			response.setContentLength(bytes.length);
			OutputStream out = response.getOutputStream();
			out.write(bytes);
			out.flush();
		}
	}

	private static Element operation(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(in);
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Body".equals(n.getLocalName()) && SOAP_ENV.equals(n.getNamespaceURI())) {
				return firstChildElement((Element) n);
			}
		}
		return null;
	}

	private static Element firstChildElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void acceptLoop() {
		while (!fileServer.isClosed()) {
			final Socket socket;
			try {
				socket = fileServer.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread("update-file-client") {
				public void run() {
					serveFile(socket);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * One SimpleClient session: "filename:<name>" answered by "filename:valid" and the file's bytes up
	 * to the end of the stream, or by "filename:invalid"; "bye" ends it.
	 */
	private void serveFile(Socket socket) {
		try {
			socket.setSoTimeout(60 * 1000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String line;
			while ((line = in.readLine()) != null) {
				if (line.equals("bye")) {
					break;
				}
				if (!line.startsWith("filename:")) {
					continue;
				}
				File file = packageFile(line.substring("filename:".length()).trim());
				if (file == null) {
					out.write("filename:invalid\n".getBytes(StandardCharsets.UTF_8));
					out.flush();
					continue;
				}
				out.write("filename:valid\n".getBytes(StandardCharsets.UTF_8));
				Files.copy(file.toPath(), out);
				out.flush();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing
			}
		}
	}

	/** The named file directly in the package folder, or null. */
	private File packageFile(String name) throws IOException {
		if (name.isEmpty()) {
			return null;
		}
		File file = new File(folder, name);
		if (!file.isFile() || !file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
			return null;
		}
		return file;
	}
}
