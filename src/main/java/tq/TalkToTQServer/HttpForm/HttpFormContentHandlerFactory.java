package tq.TalkToTQServer.HttpForm;

public class HttpFormContentHandlerFactory 
{
	   /**
	    * Creates a ContentHandler for the passed mime type
	    * 
	    * @param fp_stMimeType The mime-type for which the ContentHandler is wanted
	    * 
	    * @return ContentHandler The appropriate content handler
	    */
	   public static HttpFormContentHandler createContentHandler(String fp_stMimeType)
	   {
			HttpFormContentHandler rc = null;
			
			if(fp_stMimeType!=null)
			{
				// The match ignores case, but a parameter such as "; charset=utf-8" makes it fail
				// and null is returned.
				if(fp_stMimeType.equalsIgnoreCase("text/xml"))
				{
					rc = new HttpFormContentHandler();
				}
			}
			return rc;
	   }
}
