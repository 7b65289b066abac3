/*
 * The stand-in backend's business cards (see Backend): each user's own card, made on first
 * load from their account, its QR image and logo, and the cards they saved by scanning.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Cards {

    private final Backend backend;
    private final Store store;

    Cards(Backend backend) {
        this.backend = backend;
        store = backend.store;
        backend.on("business_card_update.php", this::update);
        backend.on("bc_logo_update.php", this::logo);
        backend.on("business_card_list.php", this::saved);
    }

    private Store.Card cardOf(Store.Account owner) {
        for (Store.Card c : store.cards) if (c.uid == owner.id) return c;
        Store.Card card = new Store.Card();
        card.id = store.newId();
        card.uid = owner.id;
        card.name = owner.name;
        card.email = owner.email;
        card.phone = owner.phone;
        card.state = owner.state;
        card.country = owner.country;
        store.cards.add(card);
        backend.files.put("businesscard_qr/" + card.id + ".png", Lists.qrPng("QRuiTEND_BC-"
                + Base64.getEncoder().encodeToString(String.valueOf(card.id).getBytes(StandardCharsets.UTF_8))));
        return card;
    }

    /** Gives the user's card (getData), or saves its fields. */
    private JSONObject update(Backend.Call call) throws JSONException {
        Store.Card card = cardOf(Accounts.existing(store, call.number("uid")));
        if (!call.args.has("getData")) {
            card.bName = call.need("b_name");
            card.name = call.need("name");
            card.email = call.need("email");
            card.phone = call.need("phone");
            card.address = call.need("address");
            card.bType = call.text("b_type");
            card.web = call.text("web");
            card.state = call.text("state");
            card.country = call.text("country");
        }
        JSONObject reply = new JSONObject().put("data", json(card).put("id", card.id));
        return call.args.has("getData") ? reply : reply.put("message", "Business card saved");
    }

    private JSONObject logo(Backend.Call call) throws JSONException {
        if (call.upload == null || call.upload.length == 0) throw new Backend.Refusal("No image received");
        Store.Account owner = Accounts.existing(store, Integer.parseInt(call.uploadName.replace(".jpeg", "")));
        backend.files.put("businesscard_logo/" + owner.id + ".jpeg", call.upload);
        return new JSONObject().put("message", "Logo updated");
    }

    private JSONObject saved(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (Store.SavedCard saved : store.savedCards) {
            Store.Card card = store.card(saved.cardId);
            if (saved.uid != call.number("uid") || card == null) continue;
            data.put(json(card).put("id", String.valueOf(saved.id)).put("uid", String.valueOf(card.uid))
                    .put("bc_id", String.valueOf(card.id)));
        }
        return Lists.listOrRefusal(data, "You have no saved cards yet");
    }

    private static JSONObject json(Store.Card c) throws JSONException {
        return new JSONObject().put("b_name", c.bName).put("b_type", c.bType).put("name", c.name)
                .put("email", c.email).put("phone", c.phone).put("web", c.web).put("address", c.address)
                .put("state", c.state).put("country", c.country);
    }
}
