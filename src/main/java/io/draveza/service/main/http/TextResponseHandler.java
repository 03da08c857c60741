package io.draveza.service.main.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Turns raw response bodies into strings in the charset given at construction, then calls the
 * string overloads.
 */
public abstract class TextResponseHandler extends ResponseHandler
{
	
	public TextResponseHandler(String encoding)
	{
		setCharset(encoding);
	}

    /**
     * Returns null for a null body or an unsupported charset, which is logged. A null charset name
     * makes the String constructor throw NullPointerException, which is not caught here.
     */
    public static String decodeString(byte[] stringBytes, String charset)
    {
        String result = null;
        try
        {
            if(stringBytes == null)
            {
                result = null;
            }
            else
            {
            	result = new String(stringBytes, charset);
            }

            // Strip a leading byte order mark
            if(result != null && result.startsWith("\uFEFF"))
            {
                result = result.substring(1);
            }
        }
        catch(UnsupportedEncodingException e)
        {
            HttpHandlerBase.log.error("TextHttpRH", "Encoding response into string failed", e);
        }

        return result;
    }

    /**
     * Called when request succeeds
     *
     * @param statusCode http response status line
     * @param headers http response headers if any
     * @param responseString string response of given charset
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes)
    {
        // A null body reaches the string overload as null.
        onSuccess(statusCode, headers, decodeString(responseBytes, getCharset()));
    }

    /**
     * Called when request fails
     *
     * @param statusCode http response status line
     * @param headers http response headers if any
     * @param responseString string response of given charset
     * @param throwable the underlying cause of the failure
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    /**
     * Called when request fails
     *
     * @param statusCode http response status line
     * @param headers http response headers if any
     * @param responseBytes raw response body
     * @param throwable the underlying cause of the failure
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable)
    {
        onFailure(statusCode, headers, decodeString(responseBytes, getCharset()), throwable);
    }
}
