/*
 * Stand-in for the app's web server (https://appserver.example/), which can't be had here.
 * With -Djava.protocol.handler.pkgs=stubs (surefire's argLine) the JVM opens https URLs through
 * this handler: appserver.example is served from the stubs/ folder (or from the folder that the
 * system property "appserver.root" names), with the PHP tags of a file left out as PHP leaves
 * them out; every other host goes to the JDK's own https handler.
 */
package stubs.https;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Handler extends URLStreamHandler {
	private final URLStreamHandler jdk;

	public Handler() throws ReflectiveOperationException {
		jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance();
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		if (!"appserver.example".equals(u.getHost()))
			return new URL(u, u.toExternalForm(), jdk).openConnection();
		final File file = new File(System.getProperty("appserver.root", "stubs"), u.getPath());
		// Unlike the JDK's https handler, this gives a plain URLConnection, with no response codes
		// or headers.
		return new URLConnection(u) {
			@Override
			public void connect() {
			}

			@Override
			public InputStream getInputStream() throws IOException {
				String page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
				return new ByteArrayInputStream(page.replaceAll("(?s)<\\?php.*?\\?>\\n?", "").getBytes(StandardCharsets.ISO_8859_1));
			}
		};
	}
}
