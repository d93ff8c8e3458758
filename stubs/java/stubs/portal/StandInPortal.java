/*
 * Stand-in for the Liferay 7.4 portal, not part of the module: Felix and SCR load the built
 * bundle so that its components register as they do on Liferay, an in-memory HSQLDB is the portal
 * database (META-INF/sql/tables.sql plus demo-data.sql), embedded Tomcat renders the bundle's JSPs
 * and the Container serves the pages, beside the outside systems' stand-in.
 */
package stubs.portal;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.util.InfrastructureUtil;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionTrackingMode;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.hsqldb.jdbc.JDBCDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import stubs.outside.OutsideSystems;

/**
 * Starts at most once per JVM, since start() returns early once Tomcat exists and both it and
 * resetData() are synchronized. It takes the first web.amfscp.myaccount-*.jar in target and hands
 * the jar's non-optional imports to Felix as system packages, with each version range cut to its
 * lower bound. It starts Felix, the services, the outside systems and a data reset, then the SCR
 * bundles, and only then the module. Tomcat serves the jar's META-INF/resources and maps the
 * Container servlet, and port ends as the connector's bound port, so a configured 0 yields a free
 * one.
 */
public class StandInPortal {
	public static Framework framework;
	public static Bundle bundle;
	public static final Services services = new Services();
	public static final OutsideSystems outside = new OutsideSystems();
	public static final JDBCDataSource dataSource = new JDBCDataSource();
	public static int port;
	private static Tomcat tomcat;

	/** Lets MVCPortlet find the framework, as the portal's own provider does. */
	public static class Provider implements SystemBundleProvider {
		@Override
		public Bundle getSystemBundle() {
			return framework;
		}

		@Override
		public int order() {
			return Integer.MAX_VALUE;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in portal started: http://localhost:" + port + "/group/guest/");
	}

	public static synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		Path jar;
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("target"), "web.amfscp.myaccount-*.jar")) {
			jar = jars.iterator().next();
		}
		Path work = Files.createTempDirectory("stand-in-portal");
		dataSource.setUrl("jdbc:hsqldb:mem:portal");
		dataSource.setUser("SA");
		InfrastructureUtil.setDataSource(dataSource);

		// The bundle's imports, less java.*, come from this class path through the system bundle.
		String imports;
		try (JarFile file = new JarFile(jar.toFile())) {
			imports = file.getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE);
		}
		String packages = Stream.of(imports.split(",(?=[a-z])")).filter(clause -> !clause.contains("resolution:=optional"))
			.map(clause -> clause.replaceAll(";version=\"\\[([0-9.]+),.*", ";version=$1")).collect(Collectors.joining(","));
		framework = new org.apache.felix.framework.FrameworkFactory().newFramework(Map.of(
			Constants.FRAMEWORK_STORAGE, work.resolve("felix").toString(),
			Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
			Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, packages, "felix.service.urlhandlers", "false"));
		framework.start();
		BundleContext context = framework.getBundleContext();
		services.install(context);
		outside.start(Integer.parseInt(services.props.getProperty("stand-in.outside.port")));
		resetData();
		for (Class<?> type : new Class<?>[] {org.osgi.util.function.Function.class, org.osgi.util.promise.Promise.class,
				org.osgi.service.component.ComponentContext.class, org.apache.felix.scr.impl.Activator.class}) {
			context.installBundle(type.getProtectionDomain().getCodeSource().getLocation().toString()).start();
		}
		bundle = context.installBundle(jar.toUri().toString());
		bundle.start();

		port = Integer.parseInt(System.getProperty("stand-in.port", services.props.getProperty("stand-in.portal.port")));
		// The JDK's own StAX, not the one that the Liferay API jar names without its dependencies.
		System.setProperty("javax.xml.stream.XMLInputFactory", "com.sun.xml.internal.stream.XMLInputFactoryImpl");
		tomcat = new Tomcat();
		tomcat.setBaseDir(work.resolve("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context web = tomcat.addWebapp("", Files.createDirectories(work.resolve("web")).toString());
		StandardJarScanFilter filter = new StandardJarScanFilter();
		filter.setDefaultTldScan(false);
		filter.setTldScan("pluto-taglib*.jar,taglibs-standard-impl*.jar");
		filter.setDefaultPluggabilityScan(false);
		((StandardJarScanner) web.getJarScanner()).setJarScanFilter(filter);
		web.addLifecycleListener(event -> {
			if (event.getType().equals(Lifecycle.CONFIGURE_START_EVENT)) {
				web.getResources().addPreResources(new JarResourceSet(web.getResources(), "/", jar.toString(), "/META-INF/resources"));
			}
		});
		web.addServletContainerInitializer((classes, servletContext) -> {
			servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
			ServletRegistration.Dynamic portal = servletContext.addServlet("portal", new Container(context, services));
			portal.addMapping("/group/*", "/image/*", "/stand-in/*");
			portal.setMultipartConfig(new MultipartConfigElement(work.toString()));
		}, null);
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	/** The database, the portal's users and the outside systems as at the start. */
	public static synchronized void resetData() throws Exception {
		try (Connection con = dataSource.getConnection(); Statement statement = con.createStatement()) {
			statement.execute("DROP SCHEMA PUBLIC CASCADE");
			for (String script : new String[] {"/META-INF/sql/tables.sql", "/demo-data.sql"}) {
				try (InputStream in = StandInPortal.class.getResourceAsStream(script)) {
					for (String sql : new String(in.readAllBytes(), "UTF-8").split(";\\s*\n")) {
						statement.execute(sql);
					}
				}
			}
		}
		services.reset();
		outside.reset();
	}
}
