package oracle.spatial.start;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.security.jazn.spi.xml.XMLRealmUser;

/**
 * Runs a request of an authenticated user (the container's login, realm SpatialWS) as a Subject
 * holding the user as XMLRealmUser principal, which is where the web services read the user
 * (SdoWsService.getUser, WSProperties.getUser). Mapped where web.xml requires a login.
 */
public class RealmUserFilter implements Filter
{
  public void doFilter(final ServletRequest request, final ServletResponse response,
                       final FilterChain chain) throws IOException, ServletException
  {
    // Needs a logged-in request: with no principal, getName throws NullPointerException. Map the
    // filter only behind a login.
    Principal user = ((HttpServletRequest) request).getUserPrincipal();
    // A read-only Subject holding just the user's name as principal, with no credentials.
    Subject subject = new Subject(true, Collections.singleton(new XMLRealmUser(user.getName())),
                                  Collections.emptySet(), Collections.emptySet());
    try
    {
      Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
        public Object run() throws IOException, ServletException
        {
          chain.doFilter(request, response);
          return null;
        }
      });
    }
    catch (java.security.PrivilegedActionException e)
    {
      // run throws only IOException or ServletException, so the cause is one of those two and is
      // rethrown unchanged.
      if (e.getException() instanceof IOException)
        throw (IOException) e.getException();
      throw (ServletException) e.getException();
    }
  }
}
