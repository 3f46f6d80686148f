package ice.iblite;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

//cookies support
class CookieSupport
{
	static boolean enabled=true;
	
	//stored cookies
	private Vector cookies=new Vector();
	
	//parse the cookie from url and connection headers
	boolean receiveCookies(
		URL url,
		URLConnection connection)
	{
		if(!enabled) return false;
		
		boolean received=false;
		String key="";
		int i=1;
		// Header indexes start at 1 because index 0 is the status line, whose key is null and
		// would end the loop at once. The loop stops at the first null key. The key starts empty
		// only so that the loop body runs.
		while(key!=null) {
			key=connection.getHeaderFieldKey(i);
			String val=connection.getHeaderField(i);
			//parse cookie.
			if(key!=null&&val!=null) {
				if("set-cookie".equalsIgnoreCase(key)) {
					Cookie cookie=Cookie.parseCookie(url, val);
					// A cookie whose domain does not match the host that sent it is dropped, so
					// one host cannot set cookies for another.
					if(cookie!=null&&domainMatches(url.getHost(), cookie.domain)) {
						storeCookie(cookie);
						received=true;
					}
				}
			}
			i++;
		}
		return received;
	}
	
	//host equals the domain or is a subdomain of it
	private static boolean domainMatches(String host, String domain) {
		if(host==null||domain==null) return false;
		host=host.toLowerCase();
		domain=domain.toLowerCase();
		if(domain.startsWith(".")) domain=domain.substring(1);
		if(domain.length()==0) return false;
		// A domain without an inner dot matches only the host of the same name.
		if(domain.indexOf('.')<0) return host.equals(domain);
		// The dot prefix stops "badexample.com" from matching domain "example.com". A leading dot
		// in the domain is ignored, and an empty domain never matches.
		return host.equals(domain)||host.endsWith("."+domain);
	}
	
	//store cookies
	private void storeCookie(Cookie cookie) {
		//an expired cookie removes the same cookie from store
		boolean expired=cookie.expires!=null&&cookie.expires.before(new Date());
		
		//replace the same cookie in store
		int count=cookies.size();
		for(int i=0; i<count; i++) {
			Cookie c=(Cookie)cookies.elementAt(i);
			// Domain, path and name must be non-null here. A match is replaced in place, so the
			// cookie keeps its position in the send order, or removed if the new one is expired.
			if(
				cookie.domain.equals(c.domain)&&
				cookie.path.equals(c.path)&&
				cookie.name.equals(c.name)
			) {
				if(expired) cookies.removeElementAt(i);
				else cookies.setElementAt(cookie, i);
				return;
			}
		}
		
		//skip expired cookie
		if(expired) return;
		
		//add cookie directly
		cookies.addElement(cookie);
	}
	
	//send cookies
	void sendCookies(
		URL url,
		URLConnection connection)
	{
		if(!enabled) return;
		
		//skip non http
		String host=url.getHost();
		// Only the plain "http" scheme gets a Cookie header, so https and other schemes get none.
		if(host==null||!"http".equals(url.getProtocol())) return;
		
		//find all cookies
		Vector send_cookies=new Vector();
		int cnt=cookies.size();
		for(int i=0; i<cnt; i++) {
			Cookie cookie=(Cookie)cookies.elementAt(i);
			//skip expired cookie
			if(cookie.expires!=null&&cookie.expires.before(new Date())) continue;
			
			//only send cookies whose domain matches the host
			if(!domainMatches(host, cookie.domain)) continue;
			
			send_cookies.addElement(cookie);
		}
		
		//skip empty cookies
		if(send_cookies.size()<1) return;
		
		//build cookies string
		String str="";
		int count=send_cookies.size();
		for(int i=0; i<count; i++) {
			Cookie cookie=(Cookie)send_cookies.elementAt(i);
			// Pairs are joined as "a=1; b=2".
			if(i!=0) str+="; ";
			str+=cookie.name+"="+cookie.value;
		}
		connection.setRequestProperty("Cookie", str);
	}
	
	//write cookies 
	void writeCookies(ObjectOutput out) {
		if(!enabled) return;
		
		try{
			//save all active cookies to backup
			Vector backup=new Vector();
			for(int i=0; i<cookies.size(); i++) {
				Cookie cookie=(Cookie)cookies.elementAt(i);
				// Only cookies with a future expiry are saved. Cookies without an expiry are never
				// written.
				if(cookie.expires!=null&&cookie.expires.after(new Date()))
					backup.addElement(cookie);
			}
			out.writeObject(backup);
		} 
		catch(Exception e) {
		}
	}
	
	//read cookies 
	void readCookies(ObjectInput in) 
	{
		if(!enabled) return;
		
		try {
			//read all cookies from backup.
			Vector backup=(Vector)in.readObject();
			for(int i=0; i<backup.size(); i++) {
				// Going through storeCookie drops expired entries and replaces matching ones. A
				// read or cast failure keeps whatever was stored before it.
				storeCookie((Cookie)backup.elementAt(i));
			}
		} 
		catch(Exception ex) {
		}
	}

}
