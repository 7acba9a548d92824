/*
 * Serves the forgotten-password pages at /iforgot: a plain GET shows the request form. A POST, or
 * any request carrying a nonce, is validated and then either starts a reset for the mail address
 * or checks a reset code, both through the activator. Every request first drops the caller's
 * session and disables caching, and the outcome is rendered as forgot2 with three flags.
 */
package fr.alnetix.com.sofime.reloc.directory.selfcare;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.directory.DirectoryActivator;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateFile;

import java.io.BufferedWriter;
import java.io.IOException;

public final class Forgot extends AbstractResource implements IAddressableService
{
    private static final String PARAM_MAIL = "email" ;
    private static final String PARAM_CODE = "nonce" ;
    
    public Forgot(DirectoryActivator activator)
    {
        super(activator, "/iforgot");
    }

    public void serviceCall(IHttpServiceCall call) throws IOException
    {
        if ( !call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_POST }) ) 
            return ;
        
        final IHttpAttributes attributes = call.getAttributes();
        // destroy any previous session
        if ( attributes.hasSession() )
            attributes.destroySession();
        
        call.noCache();
        call.setLastModified(System.currentTimeMillis());
        call.setContentType("text/html");

        // HEAD gets headers only and is answered as 204 No Content.
        if ( call.isHead() ) {
            // no content
            call.setHttpStatusCode(204);
            call.close();
            return ;
        }
        
        // A GET without a nonce shows the form; a POST, even one without parameters, goes to
        // validation and gets 400 when the mail is missing.
        final boolean hasParameters = call.isPost() || call.getParameter(PARAM_CODE) != null ;
        if ( !hasParameters )
        {
            // default: show form
            final ITemplateFile tFile = getTemplate("forgot1.ftl");
            // Without a template package or template the page cannot be rendered, so the call is
            // answered with 503.
            if ( tFile == null ) {
                call.sendError(503);
                return ;
            }
            final ITemplateData tData = createDataContext(tFile, call);
            try( BufferedWriter out = call.getResponseWriter() ) {
                tFile.merge(tData, out);
            }
        }
        else {
            processParameters(call) ;
        }
    }

    private void processParameters(IHttpServiceCall call) throws IOException
    {
        String paramCode = call.getParameter(PARAM_CODE) ;
        if ( paramCode != null ) 
            paramCode = paramCode.trim() ;
        String paramMail = call.getParameter(PARAM_MAIL) ;
        if ( paramMail != null ) 
            paramMail = paramMail.trim() ;
        
        // After trimming, the mail needs an '@' after at least one character: a@b passes, while @b
        // (index 0) and b (-1) give 400.
        if ( 
            paramMail == null || paramMail.indexOf((int)'@') < 1 
        ) 
        {
            // invalid parameters: show error message
            call.sendError(400);
        }
        else
        {
            // A code in any shape other than a UUID string is refused before the activator is
            // called.
            if ( 
                paramCode != null && !CommonIO.UUID_STRING_PATTERN.matcher(paramCode).matches() 
            ) 
            {
                // invalid parameter: show error message
                call.sendError(400);
                return ;
            }
            
            boolean resetInitiated = false ;
            boolean resetValidated = false ;
            final DirectoryActivator activator = getActivator();
            // A code means the user is following a reset link, so it is validated; no code means a
            // new reset request for this mail.
            if ( paramCode != null ) {
                resetValidated = activator.validatePasswordReset(paramMail, paramCode);
            }
            else {
                resetInitiated = activator.initiatePasswordReset(paramMail);
            }
            
            final ITemplateFile tFile = getTemplate("forgot2.ftl");
            if ( tFile == null ) {
                call.sendError(503);
                return ;
            }
            final ITemplateData tData = createDataContext(tFile, call);
            tData.put("resetInitiated", resetInitiated);
            tData.put("resetValidated", resetValidated);
            // Set only when a code was submitted and did not validate; a fresh reset request never
            // sets it.
            tData.put("resetRejected", 
                paramCode != null && !resetValidated // reset unsuccessful
            );
            
            try( BufferedWriter out = call.getResponseWriter() ) {
                tFile.merge(tData, out);
            }
        }
    }

}
