/*
 * Changes the read or highlight state of selected messages, first locally and then on the server.
 * Only messages whose state would actually change are sent. If none qualify, an empty Response is
 * returned with no network call. On any failure or non-200 code, the opposite state is applied to
 * the same uuids and the folder is refreshed again before the exception is rethrown.
 */
package hr.obderia.u03.kp.request;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.Response;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.web.model.ResponseMessage;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Request for changing message state on server
 */
public class MessageMarkRequest extends AbstractRequest<Response> {

    public static final String REQUEST_KEY = "MessageMarkRequest";

    private final PretinacActivity activity;
    private final MessageState toState;
    private final List<SelectedMessage> selectedMessages;

    public MessageMarkRequest(PretinacActivity activity, MessageState toState, List<SelectedMessage> selectedMessages) {
        super(Response.class, activity.getCookie(), activity);
        this.activity = activity;
        this.toState = toState;
        this.selectedMessages = selectedMessages;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        List<SelectedMessage> toMark = new ArrayList<>();
        for (SelectedMessage sm : selectedMessages) {
            // READ and UNREAD keep messages whose state code differs from the target's code.
            // HIGHLIGHTED keeps unhighlighted messages, and UNHIGHLIGHTED keeps highlighted ones.
            // Any other target selects nothing.
            if (((toState == MessageState.READ || toState == MessageState.UNREAD) && !sm.getState().equals(toState.getCode()))
                    || (toState == MessageState.HIGHLIGHTED && !sm.isHighlighted())
                    || (toState == MessageState.UNHIGHLIGHTED && sm.isHighlighted())) {
                toMark.add(sm);
            }
        }

        if (!toMark.isEmpty()) {

            String[] messageUuids = getSelectedMessagesAsArray(toMark);
            // The local state and folder view change before the post, so the change shows
            // immediately and is rolled back in the catch if needed.
            activity.getDatasource().updateMessageState(toState, messageUuids);
            activity.notifyChangeInCurentFolder();
            String url = mainUrl + "message/mark/" + toState.getAction() + "?uuids="
                    + StringUtils.join(messageUuids, URLEncoder.encode("&", "UTF-8"));
            ResponseMessage responseProxy = null;
            try {
                responseProxy = getRestTemplate().postForObject(url,
                        null, ResponseMessage.class);
                // A null response would throw here too and still reach the catch, so the local
                // change is reverted in that case as well.
                if (responseProxy.getCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Error on server: " + responseProxy.getCode() + " - " + responseProxy.getText());
                }
            } catch (Exception e) {
                // Reverts by applying getOppositeMessageState(toState) to exactly the uuids
                // changed above.
                activity.getDatasource().updateMessageState(MessageState.getOppositeMessageState(toState), messageUuids);
                activity.notifyChangeInCurentFolder();
                throw e;
            }

            return new Response(responseProxy.getUnreadMessages(), responseProxy.getText());

        }

        return new Response();
    }

}
