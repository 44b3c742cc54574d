/*
 * Wraps a matchmaking HTTP API. Each public call packs its arguments into name/value pairs and
 * passes them to makeRequest. It then maps the returned body with a Jackson ObjectMapper into a
 * response type, or returns null, an empty collection or zero. makeRequest signs the pairs with
 * the secret key unless told not to, and sends them as a form-encoded POST body or a GET query
 * string. It adds user-agent, protocol-version and player-id headers and reads the whole response
 * as UTF-8. setId must be called before any request, because makeRequest refuses to run while the
 * id is null.
 */
package com.alralor.frg.network.api;

import com.alralor.frg.network.ClientApiException;
import com.alralor.frg.network.InvalidFrgVersionException;
import com.alralor.frg.network.NetworkUtils;
import com.alralor.frg.util.StringUtils;
import com.alralor.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;

public class ApiClient {
	/**
	 * Name of the pair appended to every signed request, holding the signature.
	 */
	public static final String SIGNATURE_PARAM = "sig";
	
    private static final Logger logger = LogUtils.getLogger(ApiClient.class);
    private final String apiPath;
    private final String userAgent;
    private final String secretKey;
    /**
     * The player id as a decimal string; it stays null until setId is called.
     */
    private String id;
    /**
     * Configured in the constructor and shared by every call, both to parse responses and to
     * JSON-encode list arguments.
     */
    private final ObjectMapper mapper;
    
    /**
     * When true, each request's connection is disconnected in makeRequest's finally block.
     */
    private boolean disconnectAlways = false;

    /**
     * Holds the status code and raw error-body text of a failed response, as filled in by
     * handleHttpError; message stays null if reading the body fails.
     */
    public static class ErrorResponse {
    	public int responseCode;
    	public String message;
    }
    
    public ApiClient(String serverName, int port, String userAgent, String secretKey) {
        this.apiPath = String.format("http://%s:%d%s", serverName, port, "/matchmaker/api/");
        this.userAgent = userAgent;
        this.secretKey = secretKey;

        mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in a response do not fail the
        // mapping.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

	/**
	 * Sends id, secret, name and, only when facebookId is non-null, fbId; the id check in
	 * makeRequest means setId must come first even here.
	 */
	public InitializeResult initialize(final String name, String facebookId) throws JsonParseException, JsonMappingException, IOException {
		List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>(4);
		paramsList.add(new BasicNameValuePair("id", id));
		paramsList.add(new BasicNameValuePair("secret", secretKey));
		paramsList.add(new BasicNameValuePair("name", name));
		
		if(facebookId != null) {
			paramsList.add(new BasicNameValuePair("fbId", facebookId));
		}
		
		BasicNameValuePair[] params = paramsList.toArray(new BasicNameValuePair[paramsList.size()]);
		// The two booleans select the four-argument overload: a POST with no signature.
		String result = makeRequest("initialize.do", true, false, params);
		return result != null ? mapper.readValue(result, InitializeResult.class) : null;
    }
	
    /**
     * privateAddr is dereferenced while the pairs are built, so a null address throws
     * NullPointerException before any request is made.
     */
    public GameCreatedResponse notifyGameCreated(int region, String gameName, long token, int maxPlayers, int gameType, InetAddress privateAddr, int privatePort) throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("mm/notifyGameCreated.do", true,
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameName", gameName),
    			new BasicNameValuePair("token", String.valueOf(token)),
    			new BasicNameValuePair("maxPlayers", String.valueOf(maxPlayers)),
    			new BasicNameValuePair("gameType", String.valueOf(gameType)),
    			new BasicNameValuePair("privateAddr", privateAddr.getHostAddress()),
    			new BasicNameValuePair("privatePort", String.valueOf(privatePort)));
    	return result != null ? mapper.readValue(result, GameCreatedResponse.class) : null;
    }
    
    /**
     * A signed POST whose response body is discarded; failures other than the API and version
     * exceptions are only logged inside makeRequest.
     */
    public void leaveGame(int region, long gameId) {
    	makeRequest("mm/leaveGame.do", true,
    			new BasicNameValuePair("id", this.id),
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameId", String.valueOf(gameId)));
    }
    
    public ClientUpdateResponse clientUpdate(int region, long gameId) throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("mm/clientUpdate.do", false,
    			new BasicNameValuePair("id", this.id),
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameId", String.valueOf(gameId)));
    	// Both an empty body and a failed request give null here.
    	return !StringUtils.isStringEmpty(result) ? mapper.readValue(result, ClientUpdateResponse.class) : null;
    }
    
    /**
     * Identifies the game by its key and does not send the id as a parameter; the id still goes in
     * the player-id header, since the request is signed.
     */
    public HostUpdateResponse hostUpdate(int region, long gameId, long gameKey) throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("mm/hostUpdate.do", false,
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameId", String.valueOf(gameId)),
    			new BasicNameValuePair("gameKey", String.valueOf(gameKey)));
    	return result != null ? mapper.readValue(result, HostUpdateResponse.class) : null;
    }
    
    public List<PlayerDescriptor> latchGame(int region, long gameId, long gameKey) throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("mm/latchGame.do", true,
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameId", String.valueOf(gameId)),
    			new BasicNameValuePair("gameKey", String.valueOf(gameKey)));
    	// An empty body or a failed request gives an empty list instead of null.
    	return !StringUtils.isStringEmpty(result) ? mapper.readValue(result, new TypeReference<List<PlayerDescriptor>>() { }) : Collections.<PlayerDescriptor>emptyList();
    }
    
    public void delistGame(int region, long gameId, long gameKey) {
    	makeRequest("mm/delistGame.do", true,
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("gameId", String.valueOf(gameId)),
    			new BasicNameValuePair("gameKey", String.valueOf(gameKey)));
    }
	
	/**
	 * pickedBoosts is sent as a JSON array string; for example, {true, false} becomes
	 * [true,false].
	 */
	public StartMissionResponse startMission(int missionId, int region, InetAddress privAddress, int privPort, boolean[] pickedBoosts) throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("startMission.do", true,
    			new BasicNameValuePair("id", this.id),
    			new BasicNameValuePair("missionId", String.valueOf(missionId)),
    			new BasicNameValuePair("region", String.valueOf(region)),
    			new BasicNameValuePair("privAddress", privAddress.getHostAddress()),
    			new BasicNameValuePair("privPort", String.valueOf(privPort)),
    			new BasicNameValuePair("pickedBoosts", mapper.writeValueAsString(pickedBoosts)));
    	return result != null ? mapper.readValue(result, StartMissionResponse.class) : null;
    }
    
    public List<Mission> getAvailableMissions() throws JsonParseException, JsonMappingException, IOException {
		String missionsJson = makeRequest("getAvailableMissions.do", false,
				new BasicNameValuePair("id", this.id));
		// A failed request gives an empty list; the same holds for the items and inventory calls
		// below.
		return missionsJson != null ? mapper.readValue(missionsJson,
				new TypeReference<List<Mission>>() {
				}) : Collections.<Mission> emptyList();
	}

	public List<Item> getAvailableItems() throws JsonParseException, JsonMappingException, IOException {
		String itemsJson = makeRequest("getAvailableItems.do", false,
				new BasicNameValuePair("id", this.id));
		return itemsJson != null ? mapper.readValue(itemsJson,
				new TypeReference<List<Item>>() {
				}) : Collections.<Item> emptyList();
	}
	
	public List<OwnedItem> getInventory() throws JsonParseException, JsonMappingException, IOException {
		String inventoryJson = makeRequest("getInventory.do", false,
			new BasicNameValuePair("id", this.id));
		return inventoryJson != null ? mapper.readValue(inventoryJson,
			new TypeReference<List<OwnedItem>>() {
			}) : Collections.<OwnedItem> emptyList();
	}
	
	/**
	 * Passes signedData and signature through unchanged as plain parameters, next to the request's
	 * own sig pair.
	 */
	public Player awardTopup(String signedData, String signature) throws JsonParseException, JsonMappingException, IOException {
		String result = makeRequest("awardTopup.do", true,
			new BasicNameValuePair("id", this.id),
			new BasicNameValuePair("signedData", signedData),
			new BasicNameValuePair("signature", signature));
		return result != null ? mapper.readValue(result, Player.class) : null;
	}
 
	public Player purchaseItem(int itemId) throws JsonParseException, JsonMappingException, IOException {
		String result = makeRequest("purchaseItem.do", true,
			new BasicNameValuePair("id", this.id),
			new BasicNameValuePair("itemId", String.valueOf(itemId)));
		return result != null ? mapper.readValue(result, Player.class) : null;
	}
	
	public Player equipItem(int itemId, int position) throws JsonParseException, JsonMappingException, IOException {
		String result = makeRequest("equipItem.do", true,
			new BasicNameValuePair("id", this.id),
			new BasicNameValuePair("itemId", String.valueOf(itemId)),
			new BasicNameValuePair("position", String.valueOf(position)));
		return result != null ? mapper.readValue(result, Player.class) : null;
	}
	
	public PlayerGameResult getPlayerGameResult() throws JsonParseException, JsonMappingException, IOException {
		String result =  makeRequest("getPlayerGameResult.do", false,
			new BasicNameValuePair("id", this.id));
		// An empty body as well as a failed request gives null.
		return !StringUtils.isStringEmpty(result) ? mapper.readValue(result, PlayerGameResult.class) : null;
	}
	
	
	public List<TopupOption> getTopupOptions() throws JsonParseException, JsonMappingException, IOException {
    	String result = makeRequest("getTopupOptions.do", false,
    			new BasicNameValuePair("id", this.id));
    	// Returns null rather than an empty list when the body is empty or the request failed.
    	return (!StringUtils.isStringEmpty(result)) ? mapper.readValue(result, new TypeReference<List<TopupOption>>() { }) : null;
    }

	/**
	 * The id list is sent as a JSON array; for example, ids 3 and 7 are sent as [3,7].
	 */
	public List<SemiPlayer> getMetPlayers(List<Integer> players) throws JsonGenerationException, JsonMappingException, IOException {
		String response = makeRequest("getMetPlayers.do", false,
				new BasicNameValuePair("id", this.id),
				new BasicNameValuePair("playerIds", mapper.writeValueAsString(players)));
		return response != null ? mapper.readValue(response, new TypeReference<List<SemiPlayer>>(){}) : Collections.<SemiPlayer>emptyList();
	}
	
	/**
	 * Both collections are JSON-encoded into separate parameters; the response body is ignored.
	 */
	public void acknowledgePendingBoosts(Collection<Integer> accept, Collection<Integer> ignore) throws JsonGenerationException, JsonMappingException, IOException {
		makeRequest("acknowledgePendingBoosts.do", true,
				new BasicNameValuePair("id", this.id),
				new BasicNameValuePair("accept", mapper.writeValueAsString(accept)),
				new BasicNameValuePair("ignore", mapper.writeValueAsString(ignore)));
	}
	
	public BoostSend boostFriend(int friendId, int boostId) throws JsonParseException, JsonMappingException, IOException {
		final String result = makeRequest("boostFriend.do", true,
				new BasicNameValuePair("id", this.id),
				new BasicNameValuePair("friendId", String.valueOf(friendId)),
				new BasicNameValuePair("boostId", String.valueOf(boostId)));
		// Treats an empty body like a failed request and returns null.
		return (result != null && result.length() > 0) ? mapper.readValue(result, BoostSend.class) : null;
	}
	
	public Map<String, PlayerFriend> getFriends(List<String> externalIds) throws JsonParseException, JsonMappingException, IOException {
		String response = makeRequest("getFriends.do", false,
					new BasicNameValuePair("id", this.id),
					new BasicNameValuePair("externalIds", mapper.writeValueAsString(externalIds)));
		// The result is keyed by the external ids that were passed in; a failed request gives an
		// empty map.
		return response != null ? mapper.readValue(response, new TypeReference<Map<String, PlayerFriend>>(){}) : Collections.<String, PlayerFriend>emptyMap();
	}
	
	public long getNonce(String productId) throws JsonParseException, JsonMappingException, IOException {
		String nonceString = makeRequest("getNonce.do", false,
				new BasicNameValuePair("id", this.id),
				new BasicNameValuePair("productId", productId));
		// Gives 0 when the request failed, so callers cannot tell that case apart from a real
		// nonce of 0.
		return nonceString != null ? mapper.readValue(nonceString, long.class) : 0;
	}
	
	//============INTERNAL CALLS=================
	
	public List<PlayerDescriptor> getPlayerLoadouts(long gameId, List<Long> players) throws JsonParseException, JsonMappingException, IOException {
		// Calls under the internal/ path are signed like the others but send no id pair.
		String playerLoadoutJson = makeRequest("internal/getPlayerLoadouts.do", false,
				new BasicNameValuePair("gameId", String.valueOf(gameId)),
				new BasicNameValuePair("playerIds", mapper.writeValueAsString(players)));
		return playerLoadoutJson != null ? mapper.readValue(playerLoadoutJson,
				new TypeReference<List<PlayerDescriptor>>() {
				}) : Collections.<PlayerDescriptor> emptyList();
	}
	
	public void rewardPlayersAfterMission(final long gameId, final int missionId, final List<PlayerGameResult> results) throws JsonGenerationException, JsonMappingException, IOException {
		makeRequest("internal/rewardPlayersAfterMission.do", true,
				new BasicNameValuePair("gameId", String.valueOf(gameId)),
				new BasicNameValuePair("missionId", String.valueOf(missionId)),
				new BasicNameValuePair("playerResults", mapper.writeValueAsString(results)));
	}
	
	/**
	 * Must be called before any request; makeRequest throws RuntimeException while the id is
	 * unset.
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}

    private void setHeaders(HttpURLConnection req) {
        req.addRequestProperty("User-Agent", getUserAgent());
        // The version goes out as decimal text, so 0xB is sent as "11".
        req.addRequestProperty(NetworkUtils.VERSION_HEADER, String.valueOf(NetworkUtils.VERSION));
    }

    /**
     * Always signs, so the player-id header is set as well.
     */
    private String makeRequest(String path, boolean post, NameValuePair... nameValuePairs) {
		return makeRequest(path, post, true, nameValuePairs);
    }
    
    /**
     * Returns the response body as text. InvalidFrgVersionException and ClientApiException are
     * rethrown; any other failure is logged and gives null, which is why the callers test for
     * null.
     */
    private String makeRequest(String path, boolean post, boolean sign, NameValuePair... nameValuePairs) {
        if (this.id == null) {
            throw new RuntimeException("id is not set in ApiClient!");
        }

        String result;
        try {
            // Copies the pairs into a growable list so the sig pair can be added without changing
            // the caller's array.
            List<NameValuePair> paramList = new ArrayList<NameValuePair>(Arrays.asList(nameValuePairs));
			
			if(sign) {
				// The signature is computed from the secret key, the HTTP method and the caller's
				// pairs only, so the sig pair is not part of its own input.
				String signature = SignUtils.createSignature(secretKey.getBytes(), post ? "POST" : "GET", nameValuePairs);
				if(logger.isTraceEnabled()) logger.trace("sig: " + signature);
				paramList.add(new BasicNameValuePair(SIGNATURE_PARAM, signature));
			}
			
			OutputStreamWriter out = null;
			HttpURLConnection conn = null;
			StringBuilder qs = new StringBuilder();
			// The encoded string is built once and used either as the POST body or as the GET
			// query.
			appendQueryString(qs, paramList);
			
			if(post) {
				conn = (HttpURLConnection)new URL(this.apiPath + path).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
			} else {
				StringBuilder url = new StringBuilder(this.apiPath).append(path);
				// The query is attached only when the caller passed pairs; with none, the URL is
				// the bare endpoint path.
				if(nameValuePairs != null && nameValuePairs.length > 0) {
					url.append("?").append(qs);
				}
				conn = (HttpURLConnection)new URL(url.toString()).openConnection();
				conn.setDoInput(true);
			}
			// Headers are set before the body is written, because HttpURLConnection rejects
			// request properties once the output stream has been opened.
			setHeaders(conn);
			if(sign && id != null) {
				conn.setRequestProperty(NetworkUtils.PLAYER_ID_HEADER, this.id);
			}
			
			if(post) {
				out = new OutputStreamWriter(conn.getOutputStream());
				out.write(qs.toString());
				out.flush();
			}
			
			InputStream in = null;
			final byte[] buffer = new byte[512];
			try {
				// Reading the response code sends the request. On a non-200 status, handleError
				// may throw its own exception; otherwise a ClientApiException with the HTTP status
				// and message is thrown.
				if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					handleError(path, conn);
					throw new ClientApiException(conn.getResponseCode(), conn.getResponseMessage());
				}
				
				in = conn.getInputStream();
				int c = conn.getContentLength();
				// getContentLength returns -1 when the length is unknown; 32 is only the starting
				// capacity, since the output stream grows as it reads.
				c = c <= 0 ? 32 : c;
				
				final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(c);
				// Reads in 512-byte pieces until the stream reports -1, so the whole body is
				// collected whatever its length.
				while(true) {
					final int numRead = in.read(buffer);
					if(numRead == -1) {
						break;
					}
					byteOut.write(buffer, 0, numRead);
				}
				result = byteOut.toString("UTF-8");
			} catch(IOException ex) {
				handleError(path, conn);
				throw ex;
			} finally {
				// Streams are closed whichever path is taken, and the connection is dropped only
				// when disconnectAlways is set.
				if(out != null) {
					out.close();
				}
				if(in != null) {
					in.close();
				}
				if(conn != null && isDisconnectAlways()) {
					conn.disconnect();
				}
			}
		} catch(InvalidFrgVersionException ex) {
			throw ex;
		} catch(ClientApiException ex) {
			throw ex;
        } catch (Exception e) {
            logger.error("Unexpected error while making request: " + path, e);
            result = null;
        }
        return result;
    }

	/**
	 * For a 400 response whose body parses as an integer, code 803 throws
	 * InvalidFrgVersionException and any other number throws ClientApiException with that code. A
	 * non-numeric or unreadable 400 body ends quietly, because parseInt throws
	 * NumberFormatException on a null or non-numeric message. Other statuses are only logged, so
	 * the caller's own exception follows.
	 */
	public static void handleError(String path, HttpURLConnection conn) {
		ErrorResponse response = handleHttpError(conn);
		if(response.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			try {
				int errorCode = Integer.parseInt(response.message);
				switch(errorCode) {
				case 803:
					throw new InvalidFrgVersionException();
				default:
					throw new ClientApiException(errorCode);
				}
			} catch(NumberFormatException ignore) {
			}
		} else {
			logger.warn(String.format("Invalid response (%d) for request: %s", response.responseCode, path));
		}
	}
	
	/**
	 * Records the status code, then reads the error stream to its end as UTF-8 text; a failed read
	 * is logged and leaves message null.
	 */
	public static ErrorResponse handleHttpError(HttpURLConnection conn) {
		InputStream in = null;
		final byte[] buffer = new byte[512];
		
		ErrorResponse response = new ErrorResponse();
		try {
			response.responseCode = conn.getResponseCode();
			in = conn.getErrorStream();
			int c = conn.getContentLength();
			// As in makeRequest, an unknown or zero content length falls back to a starting
			// capacity of 32.
			c = c <= 0 ? 32 : c;
			
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(c);
			while(true) {
				final int numRead = in.read(buffer);
				if(numRead == -1) {
					break;
				}
				byteOut.write(buffer, 0, numRead);
			}
			response.message = new String(byteOut.toByteArray(), "UTF-8");
		} catch (IOException e1) {
			logger.warn("Error while reading error stream", e1);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {
					logger.warn("Error while closing error stream", ex);
				}
			}
		}
		return response;
	}

	/**
	 * Encodes each name and value with URLEncoder in UTF-8 and joins the pairs with &, with none
	 * at the end; for example, (id, 5) and (name, "a b") give id=5&name=a+b.
	 */
	private void appendQueryString(StringBuilder query, List<NameValuePair> nvp) throws UnsupportedEncodingException {
		final int len = nvp.size();
		int i = 0;
		for(final NameValuePair pair : nvp) {
			query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			query.append("=");
			query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			
			// Only the last pair gets no separator after it.
			if(i < len - 1) {
				query.append("&");
			}
			i++;
		}
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public boolean isDisconnectAlways() {
		return disconnectAlways;
	}
	
	/**
	 * Determines if connection will be closed after every service call. Default is false.
	 */
	public void setDisconnectAlways(boolean disconnectAlways) {
		this.disconnectAlways = disconnectAlways;
	}
}
