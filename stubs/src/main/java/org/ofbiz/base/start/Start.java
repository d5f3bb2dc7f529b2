/*
 * Stand-in for OFBiz's start-up (host framework): creates the database tables of every
 * component's entity model, loads the seed data, starts the mail and update server stand-ins, and serves each
 * component's webapp/<mount> on Jetty at 127.0.0.1:8090 (system properties ofbiz.http.host and
 * ofbiz.http.port).
 */
package org.ofbiz.base.start;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.ofbiz.base.component.ComponentConfig;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.util.EntityDataLoader;
import org.ofbiz.stub.mail.MailServer;
import org.ofbiz.stub.update.UpdateServer;

public class Start {

	private static Server server;
	private static UpdateServer updateServer;

	/**
	 * The args array is ignored here, unlike OFBiz's Start, which reads commands such as -shutdown
	 * and -status from it.
	 */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Started on http://" + System.getProperty("ofbiz.http.host", "127.0.0.1") + ":" + System.getProperty("ofbiz.http.port", "8090") + "/");
		server.join();
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		GenericDelegator delegator = GenericDelegator.getGenericDelegator("default");
		EntityDataLoader.loadAll(delegator);

		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost(System.getProperty("ofbiz.http.host", "127.0.0.1"));
		connector.setPort(Integer.getInteger("ofbiz.http.port", 8090));
		jetty.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		for (File component : ComponentConfig.getComponentDirs()) {
			File[] webapps = new File(component, "webapp").listFiles(f -> new File(f, "WEB-INF/web.xml").isFile());
			if (webapps == null) {
				continue;
			}
			for (File webapp : webapps) {
				WebAppContext context = new HostWebAppContext(webapp.getAbsolutePath(), "/" + webapp.getName());
				context.setParentLoaderPriority(true);
				context.setThrowUnavailableOnStartupException(true);
				contexts.addHandler(context);
			}
		}
		jetty.setHandler(contexts);
		MailServer.start();
		updateServer = UpdateServer.start(new File(ComponentConfig.getHome(), "stubs/update"), new File(System.getProperty("user.dir"), "updateserver.properties"));
		jetty.start();
		server = jetty;
	}

	/** A webapp whose getRealPath gives folders with a trailing separator, as the servlet containers OFBiz runs on do. */
	static class HostWebAppContext extends WebAppContext {
		HostWebAppContext(String webApp, String contextPath) {
			super(webApp, contextPath);
			_scontext = new Context() {
				@Override
				public String getRealPath(String path) {
					String realPath = super.getRealPath(path);
					return realPath != null && new File(realPath).isDirectory() && !realPath.endsWith(File.separator) ? realPath + File.separator : realPath;
				}
			};
		}
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
			MailServer.stop();
			updateServer.stop();
		}
	}
}
