/*
 * Base class for the CLI helpers: it holds the shared HipchatClient and wraps its REST call with
 * an optional rate-limit retry. Subclasses call restRequest and then read the response JSON from
 * the client. The map overload turns a parameter map into a query string before delegating to the
 * string overload. It also offers static URL encoding of names and a builder for a multipart body
 * that posts a message with a base64 file attachment.
 */
package org.ellaria.hipchat.cli;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;

public class Helper {
    protected HipchatClient client;
    /**
     * This is the retry cap. Because count is raised before each attempt and a failure throws once
     * count exceeds it, there are at most 26 attempts and 25 waits of 15 seconds, about six
     * minutes. The field is static and not final, so it is shared by every helper.
     */
    protected static int MAX_COUNT = 25;
    
    Helper(HipchatClient client) {
        this.client = client;
    }

    public HipchatClient getClient() {
    	return client;
    }
    
    public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType contentType,
    		String request, String parameters, String postData)
                throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        if (client.getDebug()) {
        	client.getOut().println("request: " + request);
        }
        
        // Retry while the server reports the rate limit being exceeded
        if (client.getJsapResult().userSpecified("autoWait")) {
			// count includes the first attempt, so it is 1 when the first request runs.
			int count = 0;
			boolean done = false;
			while (!done) {
				count++;
				try {
		    		client.restRequest(requestType, contentType, request, parameters, postData,
		    				AbstractRestClient.RequestContentType.JSON);
					done = true;
				} catch (AbstractRemoteClient.RemoteRestException e) {
					if (count > MAX_COUNT) {
						throw e;
					}

					// A retry happens only when the client reports exactly one error message and
					// that message mentions the rate limit. Any other failure, or several errors,
					// is rethrown at once.
					if ((client.getErrorMessages().size() == 1) &&
						(client.getErrorMessages().get(0).contains("exceeded the rate limit"))) {
						
						client.getOut().println("Waiting 15 seconds to retry due to: " + e.getMessage());
						try {
							// An interrupt during the wait is ignored, and the loop goes on to the
							// next attempt.
							Thread.sleep(15 * 1000);
						} catch (InterruptedException e2) {
						}
					} else {
						throw e;
					}
				}
        	}
        } else {
    		client.restRequest(requestType, contentType, request, parameters, postData);
        }
    }

    public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType contentType,
    		String request, Map<String, String> parameters, String postData)
                throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
    	
    	// A null map becomes an empty parameter string, so no query parameters are sent.
    	restRequest(requestType, contentType, request, 
    			((parameters == null) ? "" : CliUtils.generateParameterString(parameters, false)),
				postData);
    }

    public static String getEncodedName(String name) {
		try {
			// URLEncoder uses form encoding, which turns spaces into "+"; the replace gives %20
			// for use in paths, so "my room" becomes "my%20room". UTF-8 is a charset every Java
			// platform must support, so the fallback to the raw name is not expected to run.
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return name;
		}
    }

	/**
	 * Builds a multipart body with a JSON metadata part holding the message, then a file part
	 * whose content is base64. Lines are separated by '\n', and the final boundary ends with "--"
	 * to close the body.
	 */
	protected String getFilePostData(String message, File file, String attachmentFileName,
			String attachmentMimeType) throws CliClient.ClientException {
		StringBuilder output = new StringBuilder();

    	// The whole file is read into memory and base64-encoded, which makes it about a third
    	// larger.
    	String binaryFile = new Base64().encodeToString(FileUtilities.getFileAsBytes(file));

    	// Blank values fall back to the file's own name, then to the detected MIME type, and then
    	// to text/plain.
    	if (StringUtils.isBlank(attachmentFileName)) {
    		attachmentFileName = file.getName();
    	}
    	if (StringUtils.isBlank(attachmentMimeType)) {
    		attachmentMimeType = FileUtilities.getMimeTypeForFile(file);
            if (StringUtils.isBlank(attachmentMimeType)) {
            	attachmentMimeType = "text/plain";
            }
    	}
    	
        JSONObject json = new JSONObject();
        json.put("message", message);

        String boundary = "--boundary123456789";
        output.append(boundary)
        	.append('\n').append("Content-Type: ").append("application/json; charset=UTF-8")
        	.append('\n').append("Content-Disposition: ").append("attachment; name=\"metadata\"")
        	.append('\n')
        	.append('\n').append(json.toString())
        	.append('\n').append(boundary)
        	.append('\n').append("Content-Type: ").append(attachmentMimeType)
        	.append('\n').append("Content-Disposition: ").append("attachment; name=\"file\"; ").append("filename=\"")
				.append(attachmentFileName).append("\"")
        	.append('\n').append("Content-Transfer-Encoding: base64")
        	.append('\n')
        	.append('\n').append(binaryFile)
        	.append('\n').append(boundary).append("--");

        return output.toString();
	}
}
