// Part of the stand-in for the DGJ app's backend (tests and the launch example): copied from
// the project's shared XMPP notes (xmpp/LoopbackEndpoint.java) for the embedded Vysper server.
package backend;

import java.io.IOException;
import java.net.InetSocketAddress;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

/**
 * Like Vysper 0.7's TCPEndpoint, but binds 127.0.0.1 only (TCPEndpoint binds 0.0.0.0), can drop the
 * per-stanza INFO logging filter, and fixes a race in MinaBackedSessionContext.write(): it sets its
 * "opening stanza written" flag only after the write, so a fast client reply can make the next stanza
 * go out as a second "<?xml ...?>" prolog + unclosed element, which breaks Smack's parser (~1-3% of logins).
 */
public class LoopbackEndpoint implements Endpoint {
    private final int port;
    private final boolean stanzaLogging;
    private ServerRuntimeContext ctx;
    private NioSocketAcceptor acceptor;

    public LoopbackEndpoint(int port, boolean stanzaLogging) { this.port = port; this.stanzaLogging = stanzaLogging; }

    public void setServerRuntimeContext(ServerRuntimeContext ctx) { this.ctx = ctx; }

    public void start() throws IOException {
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        if (stanzaLogging) chain.addLast("loggingFilter", new StanzaLoggingFilter());
        chain.addLast("prologFix", new IoFilterAdapter() {
            @Override
            public void filterWrite(NextFilter next, IoSession s, WriteRequest req) throws Exception {
                Object m = req.getMessage();
                if (m instanceof StanzaWriteInfo) {
                    StanzaWriteInfo info = (StanzaWriteInfo) m;
                    boolean opener = "stream".equals(info.getStanza().getName());
                    if (info.isWriteProlog() != opener)
                        req = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), opener), req.getFuture(), req.getDestination());
                }
                next.filterWrite(s, req);
            }
        });
        acceptor = new NioSocketAcceptor();
        acceptor.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
        handler.setServerRuntimeContext(ctx);
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public void stop() {
        if (acceptor != null) { acceptor.unbind(); acceptor.dispose(); acceptor = null; }
    }
}
