/*
 * Runs an interactive command-line client against a forms server for one form type, whose
 * submissions are treated as contacts. main reads the connection options and builds a Tutorial,
 * and commandLoop logs in, keeps the service in a field and uploads an application zip when the
 * form type cannot be found. It then starts a cliche shell with this object as the command
 * handler. Each shell command fetches the form type and its submission feed again through
 * getContactForm and getSubmissions, which apply the query state kept in fields. The commands that
 * change that state also rewrite the shell prompt through updatePrompt, so the prompt shows the
 * active query parameters.
 */
package com.obvefen.forms.cli;

import asg.cliche.Command;
import asg.cliche.Shell;
import asg.cliche.ShellDependent;
import asg.cliche.ShellFactory;

import com.obvefen.forms.cli.util.Util;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.SubmissionEntry;
import com.obvefen.forms.client.SubmissionFeed;
import com.obvefen.forms.client.SubmissionQuery;
import com.obvefen.forms.client.UserEntry;
import com.google.gdata.client.Query;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Tutorial implements ShellDependent {
    public static final String SERVER_URL = "http://localhost:8082";

    /**
     * Classpath resource that main loads when no -a option is given; the leading slash makes
     * getResourceAsStream look it up from the classpath root rather than from this class's
     * package.
     */
    public static final String APP_RESOURCE = "/Contacts_app.zip";

    /**
     * Accepts a word, optionally prefixed with "$", then optionally whitespace and asc or desc;
     * orderBy uses matches(), so the whole string must fit: "name" and "$updated desc" pass, while
     * "name up" fails.
     */
    public static final Pattern ORDER_BY_PATTERN = Pattern.compile ("(\\$?\\w+)(\\s+(asc|desc))?");

    private String tenant;

    private String formTypeId;

    private String protocol;

    private String host;

    private int port;

    private String username;

    private String password;

    private FormsService service;

    private Shell theShell;

    /**
     * Pagination start sent with submission queries; null when unset, and the startIndex command
     * stores only positive values.
     */
    private Integer startIndex;

    /**
     * Null when unset; the maxResults command keeps zero and positive values, and list also passes
     * this value to ApiHelper.print.
     */
    private Integer maxResults;

    private String orderBy;

    /**
     * Filter expressions passed as given to the submission query; null means no filter, and each
     * element becomes its own segment in the prompt.
     */
    private String[] filter;

    /**
     * Bounds on submission update time, null when unset and set by the updatedMax and updatedMin
     * commands.
     */
    private DateTime updatedMax;
    private DateTime updatedMin;

    private Query.CategoryFilter categoryFilter;

    //application zip stream (embedded or from the custom file)
    private InputStream appStream;

    //custom application file, null when using the embedded app
    private String appFile;

    /**
     * Builds the default form type id by appending the user name to a fixed prefix; main uses it
     * only when -f is absent.
     */
    public static String getFormTypeId(String user) {
        return "_pkMVwBH8EeCl2et9BuDRPg!_lJ8_ERH8EeCl2et9BuDRPg!" + user;			
    }

    /**
     * Each of -s, -t, -u and -p is required: an absent or empty value reaches showUsage, which
     * exits the process, so the trim branches run only on values that are present.
     */
    public static void main(String[] args) throws IOException, ServiceException {
        Options options = new Options();

        options.addOption("s", "server", true, "serverl url (e.g. http://localhost:8082)");
        options.addOption("t", "tenant", true, "tenant (required, e.g. doe.com)");
        options.addOption("u", "user", true, "username");
        options.addOption("p", "password", true, "password");
        options.addOption("a", "appfile", true, "override the default application file to use (*_app.zip)");
        options.addOption("f", "formtype", true, "override the default formtype id/name to use");

        CommandLineParser parser = new PosixParser();
        try {
            CommandLine line = parser.parse(options, args);
            String server = line.getOptionValue('s');
            if(server == null || server.length() == 0)
                showUsage(options,null);
            else
                server = server.trim();
            String tenant = line.getOptionValue('t');
            if(tenant == null || tenant.length() == 0)
                showUsage(options,null);
            else
                tenant = tenant.trim();
            String user = line.getOptionValue('u');
            if(user == null || user.length() == 0)
                showUsage(options,null);
            else
                user = user.trim();
            String pwd = line.getOptionValue('p');
            if(pwd == null || pwd.length() == 0)
                showUsage(options,null);
            else
                pwd = pwd.trim();
            // The stream opened here goes to the constructor and is read and closed only if
            // uploadContactApplication runs.
            InputStream appStream = null;
            String appFile = line.getOptionValue('a');
            if(appFile == null || appFile.length() == 0) {
                //use default contacts app embedded in our jar/classpath
                appStream = Tutorial.class.getResourceAsStream(APP_RESOURCE);
                System.out.println("Using embedded Contacts application ...");
            } else {
                System.out.println("Using custom application " + appFile + " ...");
                appStream = new FileInputStream(appFile);
            }
            String formTypeId = line.getOptionValue('f');
            if(formTypeId == null || formTypeId.length() == 0) {
                // With a custom application the default id cannot be used, so a missing -f ends
                // the process here through showUsage.
                if(appFile != null && appFile.length() > 0) {
                    System.out.println("You must provide a formtype id when providing your own application file");
                    showUsage(options,null);
                }
                formTypeId = getFormTypeId(user);
            }

            URL serverUrl = new URL(server);
            new Tutorial(serverUrl.getProtocol(), serverUrl.getHost(), 
                    serverUrl.getPort(), tenant, user, pwd, formTypeId, appFile, appStream)
                    .commandLoop();
            System.out.println("done.");			
        } catch( ParseException exp ) {
            // A parse error also prints the help text and exits.
            showUsage(options, exp);
        }
    }

    /**
     * Prints help with the class name as the command syntax, then ends the JVM with status 1, so
     * code after a call never runs.
     */
    private static void showUsage(Options options, ParseException exp) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( Tutorial.class.getName(), options );
        System.exit(1);
    }

    /**
     * Only stores its arguments; nothing connects until commandLoop is called.
     */
    public Tutorial(String protocol, String host,int port, String tenant, String user, 
            String pwd, String formTypeId, String appFile, InputStream appStream) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.tenant = tenant;
        this.username = user;
        this.password = pwd;
        this.formTypeId = formTypeId;
        this.appFile = appFile;
        this.appStream = appStream;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTenant() {
        return tenant;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Holds either a form type id or a form type name, since getContactForm falls back to a lookup
     * by name.
     */
    public String getContactFormId() {
        return formTypeId;
    }

    public String getAppFile() {
        return appFile;
    }

    public InputStream getAppStream() {
        return appStream;
    }

    public String[] getFilter() {
        return filter;
    }

    public void setFilter(String... filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public FormsService getService() {
        return service;
    }

    /**
     * Called by cliche when the shell is created; updatePrompt depends on this field being set
     * first.
     */
    @Override
    public void cliSetShell(Shell theShell) {
        this.theShell = theShell;
    }

    @Command(header="List all existing submissions...")
    public String list() {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets list of submissions to the contacts application (i.e. each contact)
            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            return ApiHelper.print(contacts, maxResults);
        } catch (Exception e) {
            return "Could not get the submissions: " + e.getMessage();
        }
    }

    @Command
    public String create() {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //open the new contact form popup
            Link contactFormLink = contactForm.getFormTypePopupLink(null);

            Util.openURL(contactFormLink.getHref());
            return "Opening add contact form...";
        } catch (Exception e) {
            return "Could not create the submissions: " + e.getMessage();
        }
    }

    @Command
    public String createFromXml(String...  xmlFiles) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            List<MediaSource> mss = new ArrayList<MediaSource>();
            try {
                if (xmlFiles != null) {
                    for (String xmlFile : xmlFiles) {
                        if(!new File(xmlFile).exists()) {
                            System.out.println("The xml file " + xmlFile + 
                            "doesnt exist. Ignoring...");
                            continue;
                        }

                        InputStream is = new FileInputStream(xmlFile);
                        MediaStreamSource ms = new MediaStreamSource(is, "application/xml");
                        ms.setName("contactxml");
                        mss.add(ms);
                    }
                }

                URL form = contactForm.createFormInstance(null,mss);

                Util.openURL(form.toString());
                return "Opening contact form initialized with xml document(s) ...";		
            } finally {
                // Closes every stream opened above, including when createFormInstance or openURL
                // throws.
                for (MediaSource ms : mss) {
                    ms.getInputStream().close();
                }
            }	
        } catch (Exception e) {
            return "Instantiate form contact form: " + e.getMessage();
        }
    }

    @Command
    public String view(int i) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            // Contact numbers are 1-based positions in the feed just fetched: with 3 entries only
            // 1 to 3 pass, and 3 reads index 2. They match the listing only while the query state
            // stays the same.
            if(i < 1 || i > contacts.getEntries().size())
                return "Invalid contact #: " + i;

            SubmissionEntry contact = contacts.getEntries().get(i-1); 

            //open the contact's form read-only
            Map<String,Object>params = new HashMap<String,Object>();
            // A true "_readonly" parameter makes the returned form link open the submission
            // without editing.
            params.put("_readonly", Boolean.TRUE);
            Link contactFormLink = contact.getFormTypeLink(params);

            Util.openURL(contactFormLink.getHref());
            return "Viewing contact #" + i + " ...";
        } catch (Exception e) {
            return "Could not view the contact #" + i + ": " + e.getMessage();
        }
    }

    @Command
    public String viewPdf(int i) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets list of submissions to the contacts application (i.e. each contact)
            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            if(i < 1 || i > contacts.getEntries().size())
                return "Invalid contact #: " + i;

            SubmissionEntry contact = contacts.getEntries().get(i-1); 

            // The snapshot link can be null, which is reported rather than opened.
            Link contactPdfLink = ApiHelper.getSubmissionSnapshotLink(contact);
            if(contactPdfLink == null)
                return "Contact #" + i + " has no PDF snapshot";

            Util.openURL(contactPdfLink.getHref());
            return "Viewing contact #" + i + " PDF ...";
        } catch (Exception e) {
            return "Could not view PDF for the contact #" + i + ": " + e.getMessage();
        }
    }

    @Command
    public String viewXsd() {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets the XML schema link of the contact form
            Link contactXsd = contactForm.getFormTypeSchemaLink();
            if (contactXsd == null)
                return "Form " + ApiHelper.getName(contactForm) + " has no XML schema";

            // A schema link with no href is still described in the result but not opened.
            if (contactXsd.getHref() != null) {
                Util.openURL(contactXsd.getHref());
            }
            return "Viewing XML Schema for form " + ApiHelper.getName(contactForm) +
            " [rel=" + contactXsd.getRel() + ",type=" + contactXsd.getType() +
            ",href=" + contactXsd.getHref() +"] ...\n";
        } catch (Exception e) {
            return "Could not view XML Schema for form: " + e.getMessage();
        }
    }

    @Command
    public String viewXml(int i) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets list of submissions to the contacts application (i.e. each contact)
            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            if(i < 1 || i > contacts.getEntries().size())
                return "Invalid contact #: " + i;

            SubmissionEntry contact = contacts.getEntries().get(i-1); 
            // Gathers the submission's links with type "text/xml"; a null or empty result is
            // reported rather than treated as an error.
            List<Link> docs = contact.getDocumentLinks("text/xml");
            if(docs == null || docs.size() == 0)
                return "Contact #" + i + " has no XML document";
            StringBuffer sb = new StringBuffer();
            for (Link doc : docs) {
                Util.openURL(doc.getHref());
                // indexOf gives the 0-based position of the first equal link, so numbering starts
                // at 0, unlike the 1-based contact numbers.
                sb.append("Viewing document " + docs.indexOf(doc) + " [rel=" + doc.getRel() + ",type=" + doc.getType()
                        +",href=" + doc.getHref() + "] ...\n");
            }
            return sb.toString();
        } catch (Exception e) {
            return "Could not view XML for the contact #" + i + ": " + e.getMessage();
        }
    }

    @Command
    public String edit(int i) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets list of submissions to the contacts application (i.e. each contact)
            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            if(i < 1 || i > contacts.getEntries().size())
                return "Invalid contact #: " + i;

            SubmissionEntry contact = contacts.getEntries().get(i-1); 

            //open the contact's form editable
            Map<String,Object>params = new HashMap<String,Object>();
            // "_readonly" false asks for a form link that lets the submission be edited.
            params.put("_readonly", Boolean.FALSE);
            Link contactFormLink = contact.getFormTypeLink(params);

            Util.openURL(contactFormLink.getHref());
            return "Editing contact #" + i + " ...";
        } catch (Exception e) {
            return "Could not edit the contacts: " + e.getMessage();
        }
    }

    @Command(abbrev="d",description="Delete a given contact: e.g. delete 1")
    public String delete(int i) {
        try {
            FormTypeEntry contactForm = getContactForm(getContactFormId());

            //gets list of submissions to the contacts application (i.e. each contact)
            SubmissionFeed contacts = getSubmissions(contactForm.getSubmissionFeedLink());
            if(i < 1 || i > contacts.getEntries().size())
                return "Invalid contact #: " + i;

            SubmissionEntry contact = contacts.getEntries().get(i-1); 

            // Removes the submission on the server; the list call below fetches the feed again, so
            // the returned listing already leaves it out and later entries move up one number.
            contact.delete();

            return "Deleted contact " + contact.getId() + "\n" + list();
        } catch (Exception e) {
            return "Could not delete the contact #" + i + ": " + e.getMessage();
        }
    }    

    @Command(description="Sets the start index (pagination) when using positive value, unsets when negative. " +
    		"E.g. start-index 10 to set or start-index -1 to unset")
    public String startIndex(Integer value) {
        // Zero and negatives both unset the value: -1 becomes null, 10 stays 10.
        if(value == null || value <= 0)
            value = null;
        startIndex = value;
        updatePrompt();
        return "start-index query param updated to " + value + " ...\n" + list();
    }

    @Command(description="Sets the max results (pagination) when using positive value, unsets when nsegative. " +
    		"E.g. max-results 10 to set or max-results -1 to unset (note the server may override this)")
    public String maxResults(Integer value) {
        // Unlike startIndex, zero is kept here and only negatives unset, so "max-results 0" stores
        // 0.
        if(value == null || value < 0)
            value = null;
        this.maxResults = value;
        updatePrompt();
        return "max-results query param updated to " + value + " (note that the server may override this) ...\n" + list();
    }

    @Command(description="Set the updated-max query param, i.e. return all contacts submitted at most at this date " +
    		"(use the format seen in the results from the list command)")
    public String updatedMax(String value) {
        try {
            if(value == null || value.length() == 0)
                this.updatedMax = null;
            else
                this.updatedMax = DateTime.parseDateTimeChoice(value);
            updatePrompt();
            return "updated-max query param updated to " + 
            updatedMax + " ...\n" + list();
        } catch (NumberFormatException e) {
            return "Invalid date format: " + e.getMessage();
        }

    }

    @Command(description="Set the updated-min query param, i.e. return all contacts submitted " +
    		"at least at from this date " +
    "(use the format seen in the results from the list command)")
    public String updatedMin(String value) {
        try {
            if(value == null || value.length() == 0)
                this.updatedMin = null;
            else
                this.updatedMin = DateTime.parseDateTimeChoice(value);
            updatePrompt();
            return "updated-min query param updated to " + 
            updatedMin + " ...\n" + list();
        } catch (NumberFormatException e) {
            return "Invalid date format: " + e.getMessage();
        }

    }

    @Command
    public String filter(String... filter) {
        // No arguments, or a single empty string, clears the filter; anything else, including
        // several expressions, is stored as given.
        if (filter != null && (filter.length == 0 || (filter.length == 1 && filter[0].length() == 0))) {
            filter = null;
        } 
        setFilter(filter);

        updatePrompt();

        return list();
    }

    @Command(description="")
    public String orderBy(String orderBy) {
        // An empty string clears the ordering; any other value must match ORDER_BY_PATTERN as a
        // whole, or the stored value stays unchanged.
        if (orderBy != null && orderBy.length() == 0) {
            orderBy = null;
        } else {
            Matcher m = ORDER_BY_PATTERN.matcher(orderBy);
            if(!m.matches()) {
                return "Invalid order by syntax. Expecting: <field> (asc|desc)?";
            }
        }
        setOrderBy(orderBy);
        updatePrompt();
        return list();
    }    

    /**
     * Order matters here: login, then setting the service field, then the form type check and
     * upload, then the shell. getContactForm reads the service field, so it cannot run before the
     * assignment.
     */
    private void commandLoop() throws IOException, ServiceException {
        System.out.println("Connecting to tenant "+ getTenant() + 
                " at " + getHost() + ":" + getPort() + " ...");

        FormsService s = new FormsService(getProtocol(), getHost(), getPort(), null);

        try {
            Map<String,String> params = new HashMap<String,String>();
            params.put("autoLogin", "true");
            s.loginAs(getUsername(), getUsername() + '@' + getTenant(), 
                    getPassword(), false, null, null, null, null, params);
            service = s;

            // An upload happens only when the lookup by id fails and the lookup by name returns
            // null.
            if(getContactForm(getContactFormId()) == null)
                uploadContactApplication(s);

            // Blocks until the user leaves the shell; the first prompt reflects the query state at
            // this point, which is all unset.
            ShellFactory.createConsoleShell(getPrompt(), null, this).commandLoop();
        } finally {
            // Runs even when login, upload or the shell throws, so the service field is null again
            // and the session is logged out.
            service = null;
            s.logout();
        }
    }

    private void uploadContactApplication(FormsService s) 
            throws IOException, ServiceException {
        if(appFile == null)
            System.out.println("Contacts application doesnt exist. Uploading ... ");
        else
            System.out.println("Application doesnt exist. Uploading application " 
                    + appFile + " ...");
        // Uploads through the application feed of the logged-in user. A null stream, such as a
        // missing embedded resource, becomes an IOException instead of an upload attempt.
        UserEntry user = ApiHelper.getUserEntry(s);
        ApplicationFeed apps = user.getApplicationFeed();
        InputStream is = getAppStream();
        if (is == null)
            throw new IOException("Could not find application file " );
        try {
            apps.uploadApplication(is,true, false);
            System.out.println("Application uploaded!");
        } finally {
            // Closes the stream whether or not the upload succeeds.
            is.close();
        }
    }

    /**
     * Tries formTypeId as an entry id first; a ResourceNotFoundException falls through to
     * ApiHelper.getFormTypeByName with the same string, whose result, possibly null, is returned.
     */
    protected FormTypeEntry getContactForm(String formTypeId) throws IOException, ServiceException {
        FormsService s = getService();

        try {
            URL url = s.getEntryURL(FormTypeEntry.class, formTypeId);

            return s.getEntry(url, FormTypeEntry.class);	
        } catch (ResourceNotFoundException e) {
            //not found by id, try looking it up by name
            return ApiHelper.getFormTypeByName(getService(), formTypeId);
        }
    }

    /**
     * Scans the whole form type feed and returns the first form whose plain-text title equals the
     * name exactly. It returns null when nothing matches or the feed is not found.
     */
    protected FormTypeEntry getContactFormByName(String formTypeName) throws IOException, ServiceException {
        FormsService s = getService();

        try {
            URL formsUrl = s.getFeedURL(FormTypeFeed.class);
            //get the list of forms
            FormTypeFeed forms = s.getFeed(formsUrl, FormTypeFeed.class);

            for(FormTypeEntry form : forms.getEntries()) {
                if (!formTypeName.equals(form.getTitle().getPlainText())) {
                    continue;
                }
                return form;
            }
            return null;
        } catch (ResourceNotFoundException e) {
            return null;
        }
    }

    private String getPrompt() {
        String prompt = getProtocol() + "://" + getUsername() + "@" + getHost() + ":" + getPort() + "/" + tenant;
        if(startIndex != null)
            prompt += "[start-index=" + startIndex + "]";
        if(maxResults != null)
            prompt += "[max-results=" + maxResults + "]";
        if(updatedMin != null)
            prompt += "[updated-min=" + updatedMin + "]";
        if(updatedMax != null)
            prompt += "[updated-max=" + updatedMax + "]";
        if(orderBy != null)
            prompt += "[orderBy=" + orderBy + "]";
        if(filter != null)
            for (String f :  filter) {
                prompt += "[filter=" + f + "]";
            }
        return prompt;
    }

    /**
     * Builds a SubmissionQuery on the feed link and sets only the parameters that are present, so
     * with all state unset the server defaults apply.
     */
    private SubmissionFeed getSubmissions(Link contactsLink) throws IOException, ServiceException {
        URL contactsUrl = new URL(contactsLink.getHref());

        SubmissionQuery q = new SubmissionQuery(contactsUrl);
        if (getFilter() != null)
            q.setFilter(getFilter());
        if (getOrderBy() != null)
            q.setOrderby(getOrderBy());
        // Repeats the ranges kept by the setters, startIndex at least 1 and maxResults at least 0,
        // so out-of-range values are never sent.
        if (startIndex != null && startIndex >= 1)
            q.setStartIndex(startIndex);
        if (maxResults != null && maxResults >= 0)
            q.setMaxResults(maxResults);
        if (updatedMax != null)
            q.setUpdatedMax(updatedMax);
        if (updatedMin != null)
            q.setUpdatedMin(updatedMin);
        // Uses the service field, so this works only while commandLoop holds a logged-in service.
        return getService().getFeed(q, SubmissionFeed.class);
    }

    /**
     * Needs theShell, set by cliSetShell, and the shell path must have at least one element, since
     * size()-1 is used as the index.
     */
    private void updatePrompt() {
        //replace the last path element of the shell prompt
        theShell.getPath().set(theShell.getPath().size()-1, getPrompt());		
    }
}
