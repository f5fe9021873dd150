/*
 * Every socket the wrapped factory returns passes through pin before it is handed back, so all six
 * createSocket forms end the same way, while the cipher suite lists pass straight through. pin
 * keeps only those pinned protocols that the socket reports as supported, in the listed order, and
 * enables just those.
 */
package app.device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the socket factory HttpUtil builds for its https calls and pins every socket it makes to
 * the TLS 1.2 and 1.3 protocols (the others stay off even where the platform still enables them).
 * Certificates are checked by the wrapped factory's trust managers.
 */
public class PinnedSslSocketFactory extends SSLSocketFactory {

    /**
     * Order matters because the enabled list is built in this order: a socket supporting both gets
     * {TLSv1.3, TLSv1.2}, and one supporting only TLSv1.2 gets {TLSv1.2}.
     */
    private static final String[] PINNED_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public PinnedSslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    private Socket pin(Socket socket) {
        // A plain, non-TLS Socket from the wrapped factory is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : PINNED_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // When the socket supports neither protocol, its enabled set is left as the wrapped
            // factory made it, rather than set to an empty array that would leave nothing to
            // handshake with.
            if (!enabled.isEmpty()) {
                ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even an unconnected socket is pinned here, before any connect or handshake.
        return pin(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return pin(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return pin(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return pin(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return pin(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return pin(delegate.createSocket(address, port, localAddress, localPort));
    }
}
