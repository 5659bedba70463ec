/*
 * Moves selected messages to another folder or a user map, first locally and then on the server.
 * The path segment comes from the target folder's code, and moves into a map add the map id. If
 * the post fails or returns a non-200 code, restoreUpdateMessages receives the original selection
 * to undo the move, and the exception is rethrown.
 */
package hr.obderia.u03.kp.request;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.Response;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.web.model.ResponseMessage;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MessageMoveRequest extends AbstractRequest<Response> {

	public static final String REQUEST_KEY = "MessageMoveRequest";

	private final PretinacActivity activity;
	private final MessageListFolder toFolder;
	private final List<SelectedMessage> selectedMessages;

	public MessageMoveRequest(PretinacActivity activity,
			MessageListFolder toFolder, List<SelectedMessage> selectedMessages) {
		super(Response.class, activity.getCookie(), activity);
		this.activity = activity;
		this.toFolder = toFolder;
		this.selectedMessages = selectedMessages;
	}

	@Override
	public Response loadDataFromNetwork() throws Exception {

		String[] messageUuids = getSelectedMessagesAsArray(selectedMessages);

		activity.getDatasource().updateMessageFolder(toFolder, messageUuids);
		activity.notifyChangeInCurentFolder();

		// Uses the same "%26"-joined uuid list as MessageMarkRequest; moving a and b to map 7 ends
		// with "?uuids=a%26b&mapId=7".
		String url = mainUrl + "message/move/" + toFolder.getFolder().getFolder()
				+ "?uuids="
				+ StringUtils.join(messageUuids,URLEncoder.encode("&", "UTF-8"));
		if(toFolder.getFolder() == Folder.MAP){
			url+="&mapId="+toFolder.getMapId();
		}

		ResponseMessage responseProxy = null;
		try {

			responseProxy = getRestTemplate().postForObject(
                    url, null, ResponseMessage.class);
			if (responseProxy.getCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Error on server: "
						+ responseProxy.getCode() + " - "
						+ responseProxy.getText());
			}

		} catch (Exception e) {
			// Restores from the SelectedMessage objects themselves instead of applying an inverse
			// folder move.
			activity.getDatasource().restoreUpdateMessages(selectedMessages);
			activity.notifyChangeInCurentFolder();
			throw e;
		}

		return new Response(responseProxy.getUnreadMessages(),
				responseProxy.getText());

	}

}
