/*
 * Sends a request object to a server over HTTP and returns the decoded reply. post appends an
 * encodeVersion query parameter and adds device and session fields from CheckDataHolder to Map
 * parameters. It then converts the parameters to JSON, XORs each character, and for version 3 zips
 * the text before writing it as a Java-serialized object. The reply is unwrapped in reverse order
 * and mapped back from JSON with the set NameResolver or an EmptyDecoder. Any failure propagates
 * unchanged as an unchecked throw.
 */
package cn.com.callador.pocket_health.mobi.net;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.JsonMapper;
import cn.com.callador.pocket_health.mobi.util.NameResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ServerApi
{
    private NameResolver parser;
    private int encodeVersion = 3;
    protected CheckDataHolder appConfig = CheckDataHolder.getInstance();
    private NameResolver defaultParser = new EmptyDecoder(this);

    /**
     * XOR with a fixed key is its own inverse, so this one method both scrambles outgoing JSON and
     * restores incoming text; null passes through as null.
     */
    private static String xorDecode(String s)
            {
        if (s != null)
        {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < s.length(); i ++)
                buf.append((char) (s.charAt(i) ^ 73));
            return buf.toString();
        }
        return null;
        }

    /**
     * Reads in 1 KB chunks until the end of the stream, and leaves closing the input to the
     * caller.
     */
    private static byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int i = 0;
        while ((i = in.read(bytes)) != -1)
                bout.write(bytes, 0, i);
        byte[] results = bout.toByteArray();
        bout.close();
        return results;
        }
	
	protected final Object post(String url, Object parameters) {
		String encodeVersion = String.valueOf(
				this.encodeVersion);
		HttpURLConnection conn = null;
		ObjectOutputStream output = null;
		try {
			// format the url for adding a new parameter named
			// encodeVersion
			url += url.indexOf('?') != -1 ? '&' : '?';
			url = url + ("encodeVersion" + '=') + encodeVersion;
			URL urlTemp = new URL(
					url);
			// connect the server
			conn = (HttpURLConnection) urlTemp
					.openConnection();
			conn.setRequestProperty("Connection", "close");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-java-serialized-object");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(45000);
			conn.connect();
			output = new ObjectOutputStream(conn
							.getOutputStream());
            // A null parameter sends a single-space string, skipping JSON, XOR and zip.
            if(parameters == null){
            	output.writeObject(" ");
            }else{
            	if(parameters instanceof Map){
    				Map map = (Map)parameters;
    				// These keys are written into the caller's own map, replacing any with the
    				// same name. Non-Map parameters get none of them, and userId is added only
    				// when settings exist.
    				map.put("deviceId", appConfig.getRemark());
    				map.put("simSerial", appConfig.getLabel());
    				if( appConfig.getSettings()!=null){
    					map.put("userId", appConfig.getSettings().getOnlineUserId());
    				}
    				map.put("apkVersionName",appConfig.getCode());
    				map.put("pageSize", 30);				
    			}                    		
    			//获取Objecet后->转化为Json 就行
    			String json=JsonMapper.toJson(parameters);				
                //将传入的字符串进行简单加密
    			json=xorDecode(json);
    			    			                
    			// Version 3 wraps the scrambled UTF-8 text in a zip with a single entry named
    			// "data".
    			if(Integer.valueOf(this.encodeVersion)==3){	        			    			
        				String sendString=json;
        			    ByteArrayOutputStream outputStream =new ByteArrayOutputStream();
        			    ZipOutputStream zos=new ZipOutputStream(outputStream);
        			    ZipEntry zp=new ZipEntry("data");
        			    zos.putNextEntry(zp);
        			    byte[] buffer=sendString.getBytes("UTF-8");
        			    zos.write(buffer);
        			    zos.close();
        			    byte[] zipbyte=outputStream.toByteArray();
	        			// The bytes are copied into a boxed Byte[], so the serialized object is an
	        			// array of Byte, not a primitive byte array.
	        			Byte[] bytes=new Byte[zipbyte.length];
	        			for(int i=0;i<zipbyte.length;i++){
	        		    	bytes[i]=zipbyte[i];
	        		    }
	        			output.writeObject(bytes);
        			
    				
    			}else{
	    			output.writeObject(json);
	    		}
            }	

			output.flush();
			output.close();
			// A non-200 status becomes an exception whose message is the status code, and the
			// catch below rethrows it.
			if (conn.getResponseCode() != 200)
				throw new Exception(
								String.valueOf(conn.getResponseCode()));

			// get the response
			InputStream responseIn = conn.getInputStream();
			byte[] data;
			try {
				data = readFully(responseIn);
			} finally {
				responseIn.close();
			}
			String resultString=null;
			if(Integer.valueOf(this.encodeVersion).intValue()==3){
				InputStream in=new ByteArrayInputStream(data);
				ZipInputStream zis=new ZipInputStream(in);
				// Only the first zip entry is read; with no entry, the reply text is empty.
				ZipEntry zipEntry=zis.getNextEntry();
				ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
				if(zipEntry!=null){
					byte[] buffer2=new byte[1024];
					int bufferlen=-2;
					while((bufferlen=zis.read(buffer2))!=-1){
						outputStream.write(buffer2,0,bufferlen);
					}
				}
				zis.close();
				byte[] responseBytes=outputStream.toByteArray();
				resultString=new String(responseBytes,"UTF-8");
				resultString= xorDecode(resultString);
				in.close();
				outputStream.close();
				
			}else{
				resultString = xorDecode(new String(data,
					"UTF-8"));
			}	
			
			// translate the response JSON to model
			return JsonMapper.fromJson(resultString,
						this.parser == null ? this.defaultParser
								: this.parser);
		} catch (Throwable e) {
			// rethrow's generic return type lets this compile while the original Throwable,
			// checked or not, goes out unwrapped.
			throw rethrow(e);
		} finally {
			// Closes the stream again for paths that fail before the normal close above.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so checked exceptions pass without a throws clause; the method never
		// returns normally.
		throw (T) thrown;
	}
}
