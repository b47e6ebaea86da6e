package fr.drasatra.engine;

/**
 * Settings of the engine given by the application at start: its id, the contacts sort order, the
 * default run mode and the provisioning address (host and path, no scheme) of each run mode.
 */
public class EngineModule {
    public static String applicationID;
    public static String contactSortingMethod;
    /**
     * Must be PROD, PRE_PROD or DEV, because Engine.getRunMode prefixes "RUN_IN_" and calls
     * valueOf. So "PRE_PROD" gives RUN_IN_PRE_PROD and the provisioningAddressPreProd address,
     * while any other value, null included, makes valueOf throw IllegalArgumentException.
     */
    public static String defaultRunMode;
    public static String provisioningAddressProd;
    public static String provisioningAddressPreProd;
    public static String provisioningAddressDev;

    public static class Builder {
        private String applicationID;
        private String contactSortingMethod;
        private String defaultRunMode;
        private String provisioningAddressProd;
        private String provisioningAddressPreProd;
        private String provisioningAddressDev;

        public Builder setApplicationID(String applicationID) {
            this.applicationID = applicationID;
            return this;
        }

        public Builder setContactSortingMethod(String contactSortingMethod) {
            this.contactSortingMethod = contactSortingMethod;
            return this;
        }

        public Builder setDefaultRunMode(String defaultRunMode) {
            this.defaultRunMode = defaultRunMode;
            return this;
        }

        public Builder setProvisioningAddressProd(String address) {
            this.provisioningAddressProd = address;
            return this;
        }

        public Builder setProvisioningAddressPreProd(String address) {
            this.provisioningAddressPreProd = address;
            return this;
        }

        public Builder setProvisioningAddressDev(String address) {
            this.provisioningAddressDev = address;
            return this;
        }

        /**
         * Writes every field, set or not, so a second init replaces all earlier values and any
         * field left unset becomes null.
         */
        public void init() {
            EngineModule.applicationID = applicationID;
            EngineModule.contactSortingMethod = contactSortingMethod;
            EngineModule.defaultRunMode = defaultRunMode;
            EngineModule.provisioningAddressProd = provisioningAddressProd;
            EngineModule.provisioningAddressPreProd = provisioningAddressPreProd;
            EngineModule.provisioningAddressDev = provisioningAddressDev;
        }
    }
}
