// Part of the stand-in for the DGJ app's backend (tests and the launch example): copied from
// the project's shared XMPP notes (xmpp/FlexibleOfflineModule.java) for the embedded Vysper server.
package backend;

import java.util.*;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.modules.servicediscovery.management.*;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.*;

/** Minimal XEP-0013 (flexible offline retrieval: fetch + purge) on top of Vysper's XEP-0160 store,
 *  enough for Smack 3.2.1's OfflineMessageManager.supportsFlexibleRetrieval()/getMessages()/deleteMessages(). */
public class FlexibleOfflineModule extends DefaultDiscoAwareModule implements ServerInfoRequestListener {
    static final String NS = "http://jabber.org/protocol/offline";
    public String getName() { return "XEP-0013 fetch/purge shim"; }
    public String getVersion() { return "0.1"; }

    @Override protected void addServerInfoRequestListeners(List<ServerInfoRequestListener> l) { l.add(this); }
    public List<InfoElement> getServerInfosFor(InfoRequest r) {
        // Only a request without a node is answered; XEP-0013 also answers disco#info on the
        // offline node with a message count, but that request gets null here.
        return r.getNode() == null || r.getNode().isEmpty() ? Collections.<InfoElement>singletonList(new Feature(NS)) : null;
    }

    @Override protected void addHandlerDictionaries(List<HandlerDictionary> d) {
        d.add(new DefaultHandlerDictionary(new DefaultIQHandler() {
            @Override protected boolean verifyNamespace(Stanza s) { return verifyInnerNamespace(s, NS); }
            @Override protected boolean verifyInnerElement(Stanza s) { return verifyInnerElementWorker(s, "offline"); }
            @Override protected Stanza handleGet(IQStanza s, ServerRuntimeContext c, SessionContext sc) { return handle(s, c, sc); }
            @Override protected Stanza handleSet(IQStanza s, ServerRuntimeContext c, SessionContext sc) { return handle(s, c, sc); }
        }));
    }

    static Stanza handle(IQStanza iq, ServerRuntimeContext ctx, SessionContext session) {
        OfflineStorageProvider store = (OfflineStorageProvider) ctx.getStorageProvider(OfflineStorageProvider.class);
        org.apache.vysper.xml.fragment.XMLElement offline = iq.getFirstInnerElement();
        boolean fetch = !offline.getInnerElementsNamed("fetch").isEmpty();
        boolean purge = !offline.getInnerElementsNamed("purge").isEmpty();
        // Unlike XEP-0013, a view or remove of one item by node does nothing here and still gets
        // an empty result, and the msg- nodes written below can't name a message later.
        if (store != null && (fetch || purge)) {
            // getStanzasForBareJID() removes them from the store (as XEP-0160 delivery on presence does)
            Collection<Stanza> stored = store.getStanzasForBareJID(session.getInitiatingEntity().getBareJID().getFullQualifiedName());
            int i = 0;
            if (fetch) for (Stanza m : stored) {
                session.getResponseWriter().write(StanzaBuilder.createClone(m, true, null)
                        .startInnerElement("offline", NS).startInnerElement("item", NS)
                        .addAttribute("node", "msg-" + System.nanoTime() + "-" + (i++)).endInnerElement().endInnerElement().build());
            }
        }
        return StanzaBuilder.createDirectReply(iq, false, IQStanzaType.RESULT).build();
    }
}
