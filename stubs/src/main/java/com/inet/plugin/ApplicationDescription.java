package com.inet.plugin;

import java.net.URL;

/**
 * Host stand-in: describes the application that the host runs. The host registers one with the
 * {@link ServerPluginManager}; its name comes from the start-up file ({@code application.name}).
 */
public class ApplicationDescription {

    private final String applicationName;

    private final RemoteGuiInformation remoteGuiInformation;

    /**
     * Creates the description.
     * @param applicationName the name of the application
     */
    public ApplicationDescription( String applicationName ) {
        this.applicationName = applicationName;
        this.remoteGuiInformation = new RemoteGuiInformation( applicationName );
    }

    /**
     * Returns the description registered by the host.
     * @return the description
     */
    public static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /**
     * Returns the name of the application.
     * @return the name
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns what the web GUI shows of the application.
     * @return the information
     */
    public RemoteGuiInformation getRemoteGuiInformation() {
        return remoteGuiInformation;
    }

    /**
     * What the web GUI shows of the application.
     */
    public static class RemoteGuiInformation {

        private final String title;

        private RemoteGuiInformation( String title ) {
            this.title = title;
        }

        /**
         * Returns the title of the web GUI, the name of the application.
         * @return the title
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns the icon of the application's own login; the stand-in has none.
         * @return null
         */
        public URL getAuthenticationIconURL() {
            return null;
        }
    }
}
