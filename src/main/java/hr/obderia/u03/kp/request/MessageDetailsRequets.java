/*
 * Loads one message for display, preferring the local database copy. If the stored message has no
 * content, the full message is fetched from the server and saved. Otherwise, a message in state
 * "N" is marked read locally first and then on the server, and the local state is set back to
 * unread if the server step fails. The returned MessageResponse carries the message, plus an
 * unread count only when the server supplied one.
 */
package hr.obderia.u03.kp.request;

import com.octo.android.robospice.persistence.exception.SpiceException;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.helper.MessageResponse;
import hr.obderia.u03.kp.web.model.ResponseMessage;

import java.net.HttpURLConnection;

public class MessageDetailsRequets extends AbstractRequest<MessageResponse> {

    private final PretinacActivity activity;
    private final String messageUuid;

    public MessageDetailsRequets(PretinacActivity activity, String messageUuid) {
        super(MessageResponse.class, activity.getCookie(), activity);
        this.activity = activity;
        this.messageUuid = messageUuid;
    }

    @Override
    public MessageResponse loadDataFromNetwork() throws Exception {
        // The message is expected to be stored locally, because its content is read right after.
        Message message = activity.getDatasource().getMessage(messageUuid);
        MessageResponse ms = new MessageResponse();
        // A null unread count signals no change when the message already had content and was not
        // in state "N".
        ms.setUnreadMessages(null);
        ms.setMessage(message);
        if (message.getContent() == null) {
            String url = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/message?uuid=" + messageUuid;
            // Replaces the locally built response entirely, so the message and unread count are
            // whatever the server sent.
            ms = getRestTemplate().getForObject(url, MessageResponse.class);
            if (ms != null && ms.getMessage() != null) {
                activity.getDatasource().updateMessage(ms.getMessage());
            } else {
                throw new SpiceException("Error on server. Message does not exist on server.");
            }
        } else if ("N".equals(message.getState())) {
            // The local state changes before the network call; the catch below reverts it on any
            // failure, including the non-200 case thrown just after.
            activity.getDatasource().updateMessageState(MessageState.READ, messageUuid);
            try {
                String url = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/message/mark/read?uuids=" + messageUuid;
                ResponseMessage responseProxy = getRestTemplate().postForObject(url,
                        null, ResponseMessage.class);
                if (responseProxy != null && responseProxy.getCode() == HttpURLConnection.HTTP_OK) {
                    ms.setUnreadMessages(responseProxy.getUnreadMessages());
                } else {
                    throw new SpiceException("Error on server.");
                }
            } catch (Exception e) {
                activity.getDatasource().updateMessageState(MessageState.UNREAD, messageUuid);
                // Rethrown after the rollback so the request still ends in failure.
                throw e;
            }
        }

        return ms;
    }

}
