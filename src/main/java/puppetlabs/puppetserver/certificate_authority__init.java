/*
 * Loads the certificate-authority Clojure namespace into the runtime. A static initializer first
 * fills every static field with the vars, keywords, symbols, classes, regex patterns and metadata
 * maps the namespace needs. It then calls load() inside a pushed namespace and class-loader
 * binding. load() switches into the namespace and binds each var's root in a fixed order,
 * attaching the var's metadata map first, and between bindings invokes function objects that run
 * further loading steps. Several bindings read the root of a var bound earlier in the same pass,
 * so dependencies must stay ahead of their users, and any throwable raised while loading
 * propagates unchanged through rethrow.
 */
package puppetlabs.puppetserver;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.Numbers;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Has no instances and no instance members: all of its state lives in public static fields, and
 * all of its work happens once, when the class is initialized.
 */
public class certificate_authority__init {

    /**
     * Var for clojure.core/in-ns; load() invokes its root with nsSym so that the
     * certificate-authority namespace is current before any var in it is bound.
     */
    public static Var inNsVar;
    /**
     * Unqualified symbol naming this namespace; passed to in-ns and compared against
     * clojureCoreSym to decide whether the registration transaction runs.
     */
    public static AFn nsSym;
    /**
     * Symbol for clojure.core, used only in that equality check; for this namespace the check is
     * always false, so the transaction always runs.
     */
    public static AFn clojureCoreSym;
    /**
     * Every XVar/XMeta pair below follows one rule: the Var is interned in an initConstants
     * method, and load() attaches the Meta map with setMeta immediately before bindRoot gives the
     * var its value. This var's root becomes 10 × 1024 × 1024 = 10485760 bytes.
     */
    public static Var defaultCrlCacheMaxBytesVar;
    public static AFn defaultCrlCacheMaxBytesMeta;
    /**
     * Var and compiled regex for a single number-plus-unit token; the Pattern object itself
     * becomes the var's root, so every caller shares one compiled instance.
     */
    public static Var digitsWithUnitPatternVar;
    public static AFn digitsWithUnitPatternMeta;
    public static Object digitsWithUnitPattern;
    /**
     * Var and regex for one or more number-plus-unit tokens back to back, bound the same way as
     * the single-token pattern above.
     */
    public static Var repeatedDigitsWithUnitPatternVar;
    public static AFn repeatedDigitsWithUnitPatternMeta;
    public static Object repeatedDigitsWithUnitPattern;
    /**
     * Function vars for duration-string?, duration-str->sec and get-ca-ttl; each root is a fresh
     * function object bound in load().
     */
    public static Var durationStringPredVar;
    public static AFn durationStringPredMeta;
    public static Var durationStrToSecVar;
    public static AFn durationStrToSecMeta;
    public static Var getCaTtlVar;
    public static AFn getCaTtlMeta;
    /**
     * Schema var whose root is built from schema.core/cond-pre, so a value passes when it is
     * either a boolean or a string.
     */
    public static Var autoSignInputVar;
    public static AFn autoSignInputMeta;
    /**
     * schema.core vars looked up by name; their roots are read at bind time, so schema.core must
     * already be loaded or these roots are unbound.
     */
    public static Var condPreVar;
    public static Var boolVar;
    public static Var strVar;
    /**
     * Var for the autosign-mode schema; its root is the plain string schema, so any string passes
     * validation and special values are left to callers.
     */
    public static Var autoSignModeVar;
    public static AFn autoSignModeMeta;
    /**
     * Var for a schema that accepts an X509Certificate or a PKCS10CertificationRequest; the two
     * Class objects below serve directly as instance-check schemas.
     */
    public static Var certificateOrCsrVar;
    public static AFn certificateOrCsrMeta;
    /**
     * Loaded with RT.classForName when constants are set up, so class initialization fails if
     * either class is not on the class path.
     */
    public static Object x509CertificateClass;
    public static Object pkcs10CsrClass;
    /**
     * Var for a schema accepting an integer or a string, for example 3600 or "90d".
     */
    public static Var ttlDurationVar;
    public static AFn ttlDurationMeta;
    /**
     * schema.core/Int var, reused as the value schema for every integer-valued key in the settings
     * maps.
     */
    public static Var intVar;
    /**
     * Var and metadata for the MasterSettings map schema; the keywords that follow are its keys.
     */
    public static Var masterSettingsVar;
    public static AFn masterSettingsMeta;
    /**
     * Keys of MasterSettings: keylength maps to an Int schema and the other ten map to Str;
     * Keyword instances are interned, so these fields and any matching literal keyword are the
     * same object.
     */
    public static Keyword kwKeylength;
    public static Keyword kwHostcrl;
    public static Keyword kwHostprivkey;
    public static Keyword kwHostcert;
    public static Keyword kwRequestdir;
    public static Keyword kwDnsAltNames;
    public static Keyword kwLocalcacert;
    public static Keyword kwCsrAttributes;
    public static Keyword kwPrivatekeydir;
    public static Keyword kwCertdir;
    public static Keyword kwHostpubkey;
    /**
     * Var for the AccessControl schema: a map with only an optional certificate-status key.
     */
    public static Var accessControlVar;
    public static AFn accessControlMeta;
    /**
     * optional-key lets a map omit the key and still validate; an empty map therefore satisfies
     * AccessControl.
     */
    public static Var optionalKeyVar;
    public static Keyword kwCertificateStatus;
    /**
     * Value schema for the certificate-status entry, read from the ringutils namespace, which must
     * already be loaded.
     */
    public static Var whitelistSettingsVar;
    /**
     * positive-integer? function var and the PosInt schema that wraps it via schema.core/pred;
     * positiveIntegerSym is the name pred reports in validation errors.
     */
    public static Var positiveIntegerPredVar;
    public static AFn positiveIntegerPredMeta;
    public static Var posIntVar;
    public static AFn posIntMeta;
    public static Var predVar;
    public static AFn positiveIntegerSym;
    /**
     * non-negative-integer? function var and the NonNegInt schema built the same way; zero passes
     * here but fails PosInt.
     */
    public static Var nonNegIntegerPredVar;
    public static AFn nonNegIntegerPredMeta;
    public static Var nonNegIntVar;
    public static AFn nonNegIntMeta;
    public static AFn nonNegIntegerSym;
    /**
     * Var, metadata and error-name symbol for the lock-timeout schema; the predicate behind it is
     * the fn__60742 object created in load().
     */
    public static Var lockTimeoutVar;
    public static AFn lockTimeoutMeta;
    public static AFn lockTimeoutSym;
    /**
     * Var for the CaSettings map schema; the keywords that follow, together with keylength, name
     * its keys.
     */
    public static Var caSettingsVar;
    public static AFn caSettingsMeta;
    public static Keyword kwMaxPendingCsrs;
    public static Keyword kwCaName;
    public static Keyword kwGemPath;
    public static Keyword kwConfdir;
    /**
     * schema.core/maybe var; wrapping a schema in it lets nil pass as well, which is how confdir,
     * cacert, cakey, access-control and autosign-mode become nullable.
     */
    public static Var maybeVar;
    public static Keyword kwAccessControl;
    public static Keyword kwAllowSubjectAltNames;
    public static Keyword kwAutoRenewalCertTtl;
    public static Keyword kwAllowAutoRenewal;
    public static Keyword kwCacert;
    public static Keyword kwEnableInfraCrl;
    public static Keyword kwAutosign;
    public static Keyword kwCaTtl;
    public static Keyword kwAllowHeaderCertInfo;
    public static Keyword kwCakey;
    public static Keyword kwManageInternalFilePermissions;
    public static Keyword kwRubyLoadPath;
    public static Keyword kwAllowAuthorizationExtensions;
    public static Keyword kwAutosignMode;
    public static Keyword kwPendingCsrWarnState;
    /**
     * Class object for clojure.lang.Atom; as a schema it requires pending-csr-warn-state to be an
     * atom instance, not the map held inside it.
     */
    public static Object atomClass;
    public static Keyword kwCadir;
    public static Keyword kwAllowDuplicateCerts;
    /**
     * Var for an enum schema of the keywords signed and revoked.
     */
    public static Var desiredCertificateStateVar;
    public static AFn desiredCertificateStateMeta;
    /**
     * schema.core/enum var; an enum schema passes only values equal to one of the listed ones.
     */
    public static Var enumVar;
    public static Keyword kwSigned;
    public static Keyword kwRevoked;
    /**
     * Var for an enum of the strings requested, signed and revoked; because these are strings, a
     * keyword such as :signed fails it.
     */
    public static Var certificateStateVar;
    public static AFn certificateStateMeta;
    /**
     * Var for CertificateDetails; its keys use underscores (not_after, not_before, serial_number),
     * so hyphenated keys would not match.
     */
    public static Var certificateDetailsVar;
    public static AFn certificateDetailsMeta;
    public static Keyword kwNotAfter;
    public static Keyword kwNotBefore;
    public static Keyword kwSerialNumber;
    /**
     * Var for CertificateStatusResult; its root is whatever fn__60746 returns when load() invokes
     * it once.
     */
    public static Var certificateStatusResultVar;
    public static AFn certificateStatusResultMeta;
    /**
     * Schemas built by passing a predicate from puppetlabs.ssl-utils.core to schema.core/pred: one
     * each for certificates, certificate requests, extensions and CRLs.
     */
    public static Var certificateVar;
    public static AFn certificateMeta;
    public static Var certificatePredVar;
    public static Var certificateRequestVar;
    public static AFn certificateRequestMeta;
    public static Var certificateRequestPredVar;
    public static Var extensionVar;
    public static AFn extensionMeta;
    public static Var extensionPredVar;
    /**
     * Var for the KeyIdExtension map schema: a key-identifier entry holding a sequence of Byte,
     * plus any other keyword keys with any values.
     */
    public static Var keyIdExtensionVar;
    public static AFn keyIdExtensionMeta;
    public static Keyword kwKeyIdentifier;
    /**
     * One-element vector holding the Byte class; in schema.core a vector with a single schema
     * means a sequence whose every element matches it.
     */
    public static AFn byteClassTuple;
    /**
     * schema.core Keyword and Any vars used as the open-ended key/value pair of KeyIdExtension.
     */
    public static Var keywordVar;
    public static Var anyVar;
    /**
     * CRL schema var, its metadata and the ssl-utils predicate it wraps.
     */
    public static Var certificateRevocationListVar;
    public static AFn certificateRevocationListMeta;
    public static Var crlPredVar;
    /**
     * Var for OutcomeInfo, a map of outcome (one of success, not-found or error) and a string
     * message.
     */
    public static Var outcomeInfoVar;
    public static AFn outcomeInfoMeta;
    public static Keyword kwOutcome;
    public static Keyword kwSuccess;
    public static Keyword kwNotFound;
    public static Keyword kwError;
    public static Keyword kwMessage;
    /**
     * Var for OIDMappings: a map from string keys to keyword values.
     */
    public static Var oidMappingsVar;
    public static AFn oidMappingsMeta;
    /**
     * Default flags and the default auto-renewal TTL; the seconds var is derived at load time from
     * the string default.
     */
    public static Var defaultAllowSubjAltNamesVar;
    public static AFn defaultAllowSubjAltNamesMeta;
    public static Var defaultAllowAuthExtensionsVar;
    public static AFn defaultAllowAuthExtensionsMeta;
    public static Var defaultAutoTtlRenewalVar;
    public static AFn defaultAutoTtlRenewalMeta;
    public static Var defaultAutoTtlRenewalSecondsVar;
    public static AFn defaultAutoTtlRenewalSecondsMeta;
    /**
     * Var and boxed value for the CRL expiration window, 30.
     */
    public static Var crlExpirationWindowDaysVar;
    public static AFn crlExpirationWindowDaysMeta;
    public static Object crlExpirationWindowDaysValue;
    /**
     * Var and boxed value for the default pending-CSR cap, 50000; the var's doc says 0 disables
     * the cap.
     */
    public static Var defaultMaxPendingCsrsVar;
    public static AFn defaultMaxPendingCsrsMeta;
    public static Object defaultMaxPendingCsrsValue;
    /**
     * Warning-interval var (bound to 60 × 1000 = 60000 ms) and the function var that builds the
     * pending-CSR warning state.
     */
    public static Var pendingCsrWarnIntervalMsVar;
    public static AFn pendingCsrWarnIntervalMsMeta;
    public static Var makePendingCsrWarnStateVar;
    public static AFn makePendingCsrWarnStateMeta;
    /**
     * Vars holding OID strings, each with a metadata map; several share a string prefix so that
     * the child OIDs extend their parent arc as text.
     */
    public static Var sslServerCertVar;
    public static AFn sslServerCertMeta;
    public static Var sslClientCertVar;
    public static AFn sslClientCertMeta;
    public static Var puppetOidArcVar;
    public static AFn puppetOidArcMeta;
    public static Var ppRegCertExtVar;
    public static AFn ppRegCertExtMeta;
    public static Var ppPrivCertExtVar;
    public static AFn ppPrivCertExtMeta;
    public static Var ppAuthCertExtVar;
    public static AFn ppAuthCertExtMeta;
    public static Var subjectAltNamesOidVar;
    public static AFn subjectAltNamesOidMeta;
    public static Var cliAuthOidVar;
    public static AFn cliAuthOidMeta;
    /**
     * Var for the short-name-to-OID map; the keywords that follow are its keys, spelled with
     * underscores exactly as in the map.
     */
    public static Var puppetShortNamesVar;
    public static AFn puppetShortNamesMeta;
    public static Keyword kwPpRegion;
    public static Keyword kwPpApptier;
    public static Keyword kwPpDepartment;
    public static Keyword kwPpProduct;
    public static Keyword kwPpEmployee;
    public static Keyword kwPpCostCenter;
    public static Keyword kwPpRole;
    public static Keyword kwPpApplication;
    public static Keyword kwPpSoftwareVersion;
    public static Keyword kwPpCloudplatform;
    public static Keyword kwPpService;
    public static Keyword kwPpOwner;
    public static Keyword kwPpHostname;
    public static Keyword kwPpUuid;
    public static Keyword kwPpSecuritypolicy;
    public static Keyword kwPpCliAuth;
    public static Keyword kwPpAuthRole;
    public static Keyword kwPpAuthorization;
    public static Keyword kwPpCreatedBy;
    public static Keyword kwPpNetwork;
    public static Keyword kwPpPresharedKey;
    public static Keyword kwPpProject;
    public static Keyword kwPpDatacenter;
    public static Keyword kwPpProvisioner;
    public static Keyword kwPpCluster;
    public static Keyword kwPpEnvironment;
    public static Keyword kwPpImageName;
    public static Keyword kwPpInstanceId;
    public static Keyword kwPpZone;
    /**
     * Var for the pp_auth_auto_renew-attribute OID string; the odd mix of underscores and a hyphen
     * is part of the var name.
     */
    public static Var ppAuthAutoRenewAttributeVar;
    public static AFn ppAuthAutoRenewAttributeMeta;
    /**
     * Var holding the fixed Netscape Comment extension value.
     */
    public static Var netscapeCommentValueVar;
    public static AFn netscapeCommentValueMeta;
    /**
     * Var and boxed value for the longest CA TTL in seconds.
     */
    public static Var maxCaTtlVar;
    public static AFn maxCaTtlMeta;
    public static Object maxCaTtlValue;
    /**
     * Vars for POSIX permission strings in rwx form, used for key files and the private key
     * directory.
     */
    public static Var privateKeyPermsVar;
    public static AFn privateKeyPermsMeta;
    public static Var publicKeyPermsVar;
    public static AFn publicKeyPermsMeta;
    public static Var privateKeyDirPermsVar;
    public static AFn privateKeyDirPermsMeta;
    /**
     * Function vars for building certificate and CSR paths, creating parent directories and
     * reading an input stream into a byte array.
     */
    public static Var pathToCertVar;
    public static AFn pathToCertMeta;
    public static Var pathToCertRequestVar;
    public static AFn pathToCertRequestMeta;
    public static Var createParentDirectoriesVar;
    public static AFn createParentDirectoriesMeta;
    public static Var inputStreamToByteArrayVar;
    public static AFn inputStreamToByteArrayMeta;
    /**
     * Function var for contains-uppercase?.
     */
    public static Var containsUppercaseVar;
    public static AFn containsUppercaseMeta;
    /**
     * Var for a date formatter built once at load; formatterVar is clj-time.format/formatter,
     * invoked during load().
     */
    public static Var inventoryDateFormatterVar;
    public static AFn inventoryDateFormatterMeta;
    public static Var formatterVar;
    /**
     * Function vars for symlink-cadir and the SKI/AKI hex helpers.
     */
    public static Var symlinkCadirVar;
    public static AFn symlinkCadirMeta;
    public static Var certToSkiHexVar;
    public static AFn certToSkiHexMeta;
    public static Var certToAkiHexVar;
    public static AFn certToAkiHexMeta;
    /**
     * Function vars for key-valid-for-cert? and the private make-signer-fn.
     */
    public static Var keyValidForCertVar;
    public static AFn keyValidForCertMeta;
    public static Var makeSignerFnVar;
    public static AFn makeSignerFnMeta;
    /**
     * Three regex vars and the compiled Pattern each is bound to; the Pattern objects are created
     * once and shared.
     */
    public static Var patternMatchDotVar;
    public static AFn patternMatchDotMeta;
    public static Object patternDot;
    public static Var patternStartsWithVar;
    public static AFn patternStartsWithMeta;
    public static Object patternStartsWith;
    public static Var patternMatchesAlnumVar;
    public static AFn patternMatchesAlnumMeta;
    public static Object patternMatchesAlnum;
    /**
     * Function vars for activity reporting: report-cert-event, extract-signee,
     * generate-cert-message-from-request and the two closure builders.
     */
    public static Var reportCertEventVar;
    public static AFn reportCertEventMeta;
    public static Var extractSigneeVar;
    public static AFn extractSigneeMeta;
    public static Var generateCertMessageVar;
    public static AFn generateCertMessageMeta;
    public static Var createReportActivityFnVar;
    public static AFn createReportActivityFnMeta;
    public static Var reportCaEventVar;
    public static AFn reportCaEventMeta;
    public static Var createCaActivityFnVar;
    public static AFn createCaActivityFnMeta;
    /**
     * Private function var for get-csr-or-throw.
     */
    public static Var getCsrOrThrowVar;
    public static AFn getCsrOrThrowMeta;
    /**
     * Function var for maybe-warn-pending-csr-limit!.
     */
    public static Var maybeWarnPendingCsrLimitVar;
    public static AFn maybeWarnPendingCsrLimitMeta;
    /**
     * Migration sentinel filename var and the private helper vars that check cadir material and
     * the sentinel.
     */
    public static Var migrationSentinelFilenameVar;
    public static AFn migrationSentinelFilenameMeta;
    public static Var cadirContainsCaMaterialVar;
    public static AFn cadirContainsCaMaterialMeta;
    public static Var migrationSentinelPathVar;
    public static AFn migrationSentinelPathMeta;
    public static Var migrationSentinelPresentVar;
    public static AFn migrationSentinelPresentMeta;
    public static Var priorCaEvidenceVar;
    public static AFn priorCaEvidenceMeta;
    /**
     * Private function var for invoke-crl-callbacks!.
     */
    public static Var invokeCrlCallbacksVar;
    public static AFn invokeCrlCallbacksMeta;
    /**
     * Function var for csr-validation-failure?.
     */
    public static Var csrValidationFailureVar;
    public static AFn csrValidationFailureMeta;
    /**
     * Private var for known-ca-aliases, bound to the two-element vector held in signerRootTuple.
     */
    public static Var knownCaAliasesVar;
    public static AFn knownCaAliasesMeta;
    /**
     * Vector of the strings "signer" and "root".
     */
    public static AFn signerRootTuple;

    static {
        // All four constant methods must complete before load(), because load() reads these
        // fields; each assignment in them stands alone, so their order relative to one another
        // does not matter.
        initConstants0();
        initConstants1();
        initConstants2();
        initConstants3();

        // Pushes a thread-binding frame for the current namespace and the loader, using this
        // class's own class loader, so the in-ns call inside load() changes the current namespace
        // only within this frame.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("puppetlabs.puppetserver.certificate_authority__init")
                .getClassLoader());
        // load() can throw, so the frame is popped in finally; without it, the thread would keep
        // this namespace as current after a failed load.
        try {
            // Runs while the class is being initialized, so a failure here makes this class's
            // initialization fail.
            load();
        } finally {
            // Pops the frame pushed above, restoring the caller's namespace and loader.
            Var.popThreadBindings();
        }
    }

    /**
     * Binds every var's root in a fixed sequence. Bindings that read another var's root, such as
     * CaSettings reading NonNegInt, AccessControl and AutoSignInput, must stay below the binding
     * they read, or they capture an unbound root.
     */
    public static void load() {
        // Wraps the whole sequence so that any throwable, checked or not, leaves through rethrow
        // unchanged.
        try {
            ((IFn) inNsVar.getRawRoot()).invoke(nsSym);
            ((IFn) new certificate_authority$loading__6814__auto____59588()).invoke();
            // Register the namespace unless it is clojure.core itself
            if (!nsSym.equals(clojureCoreSym)) {
                // runInTransaction runs the callable as one STM transaction, retrying it on
                // conflict, so concurrent loaders see the change atomically.
                LockingTransaction.runInTransaction(new certificate_authority$fn__60718());
            }
            // setMeta replaces the var's whole metadata map, so doc, line and file come only from
            // the Meta field.
            defaultCrlCacheMaxBytesVar.setMeta((IPersistentMap) defaultCrlCacheMaxBytesMeta);
            // Numbers.multiply on longs throws on overflow instead of wrapping; here it computes
            // 10 × 1024 = 10240, then × 1024 = 10485760, which Numbers.num boxes as a Long.
            defaultCrlCacheMaxBytesVar.bindRoot(Numbers.num(Numbers.multiply(Numbers.multiply(10L, 1024L), 1024L)));
            digitsWithUnitPatternVar.setMeta((IPersistentMap) digitsWithUnitPatternMeta);
            // Binds the Pattern object itself, not a string, so callers can pass the root straight
            // to re-find or re-matches.
            digitsWithUnitPatternVar.bindRoot(digitsWithUnitPattern);
            repeatedDigitsWithUnitPatternVar.setMeta((IPersistentMap) repeatedDigitsWithUnitPatternMeta);
            repeatedDigitsWithUnitPatternVar.bindRoot(repeatedDigitsWithUnitPattern);
            durationStringPredVar.setMeta((IPersistentMap) durationStringPredMeta);
            // Binds a new function object; replacing the root later with alter-var-root or
            // redefinition affects every caller that goes through the var.
            durationStringPredVar.bindRoot(new certificate_authority$duration_string_QMARK_());
            durationStrToSecVar.setMeta((IPersistentMap) durationStrToSecMeta);
            // Must be bound before default-auto-ttl-renewal-seconds further down, which invokes
            // this root during load.
            durationStrToSecVar.bindRoot(new certificate_authority$duration_str__GT_sec());
            getCaTtlVar.setMeta((IPersistentMap) getCaTtlMeta);
            getCaTtlVar.bindRoot(new certificate_authority$get_ca_ttl());
            autoSignInputVar.setMeta((IPersistentMap) autoSignInputMeta);
            // cond-pre tries each alternative by its precondition in order: true passes as Bool,
            // and "rules" passes as Str.
            autoSignInputVar.bindRoot(((IFn) condPreVar.getRawRoot()).invoke(boolVar.getRawRoot(), strVar.getRawRoot()));
            autoSignModeVar.setMeta((IPersistentMap) autoSignModeMeta);
            autoSignModeVar.bindRoot(strVar.getRawRoot());
            certificateOrCsrVar.setMeta((IPersistentMap) certificateOrCsrMeta);
            // A Class used as a schema checks instance?, so a PEM string for either type fails;
            // the value must already be parsed.
            certificateOrCsrVar.bindRoot(((IFn) condPreVar.getRawRoot()).invoke(x509CertificateClass, pkcs10CsrClass));
            ttlDurationVar.setMeta((IPersistentMap) ttlDurationMeta);
            // Accepts either form, for example 7200 or "2h"; a string is not checked against the
            // duration format here.
            ttlDurationVar.bindRoot(((IFn) condPreVar.getRawRoot()).invoke(intVar.getRawRoot(), strVar.getRawRoot()));
            masterSettingsVar.setMeta((IPersistentMap) masterSettingsMeta);
            // Keys here must stay distinct, since mapUniqueKeys is meant for key sets already
            // known to be unique; all eleven keys are required because none is wrapped in
            // optional-key.
            masterSettingsVar.bindRoot(RT.mapUniqueKeys(kwKeylength, intVar.getRawRoot(), kwHostcrl, strVar.getRawRoot(),
                    kwHostprivkey, strVar.getRawRoot(), kwHostcert, strVar.getRawRoot(), kwRequestdir,
                    strVar.getRawRoot(), kwDnsAltNames, strVar.getRawRoot(), kwLocalcacert, strVar.getRawRoot(),
                    kwCsrAttributes, strVar.getRawRoot(), kwPrivatekeydir, strVar.getRawRoot(), kwCertdir,
                    strVar.getRawRoot(), kwHostpubkey, strVar.getRawRoot()));
            accessControlVar.setMeta((IPersistentMap) accessControlMeta);
            // AccessControl's root is read later by CaSettings, so this binding has to come first.
            accessControlVar.bindRoot(RT.mapUniqueKeys(((IFn) optionalKeyVar.getRawRoot()).invoke(kwCertificateStatus),
                    whitelistSettingsVar.getRawRoot()));
            positiveIntegerPredVar.setMeta((IPersistentMap) positiveIntegerPredMeta);
            positiveIntegerPredVar.bindRoot(new certificate_authority$positive_integer_QMARK_());
            posIntVar.setMeta((IPersistentMap) posIntMeta);
            // positive-integer? is bound one step above; pred receives its current root, so
            // rebinding positive-integer? later would not change PosInt.
            posIntVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(positiveIntegerPredVar.getRawRoot(), positiveIntegerSym));
            nonNegIntegerPredVar.setMeta((IPersistentMap) nonNegIntegerPredMeta);
            nonNegIntegerPredVar.bindRoot(new certificate_authority$non_negative_integer_QMARK_());
            nonNegIntVar.setMeta((IPersistentMap) nonNegIntMeta);
            // Same pattern as PosInt, using non-negative-integer?; 0 passes here, which lets
            // max-pending-csrs be 0.
            nonNegIntVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(nonNegIntegerPredVar.getRawRoot(), nonNegIntegerSym));
            lockTimeoutVar.setMeta((IPersistentMap) lockTimeoutMeta);
            // The predicate is a fresh fn__60742 object, and the symbol becomes the name shown
            // when a value fails.
            lockTimeoutVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(new certificate_authority$fn__60742(), lockTimeoutSym));
            caSettingsVar.setMeta((IPersistentMap) caSettingsMeta);
            // max-pending-csrs uses NonNegInt so 0 passes; five keys are wrapped in maybe and
            // accept nil; ruby-load-path is a one-element vector schema, meaning a sequence of
            // strings; autosign reuses AutoSignInput, so true or a path string both pass.
            caSettingsVar.bindRoot(RT.mapUniqueKeys(kwMaxPendingCsrs, nonNegIntVar.getRawRoot(),
                    kwKeylength, intVar.getRawRoot(), kwCaName, strVar.getRawRoot(), kwGemPath,
                    strVar.getRawRoot(), kwConfdir, ((IFn) maybeVar.getRawRoot()).invoke(strVar.getRawRoot()),
                    kwAccessControl,
                    ((IFn) maybeVar.getRawRoot()).invoke(accessControlVar.getRawRoot()),
                    kwAllowSubjectAltNames, boolVar.getRawRoot(), kwAutoRenewalCertTtl, ttlDurationVar.getRawRoot(),
                    kwAllowAutoRenewal, boolVar.getRawRoot(), kwCacert,
                    ((IFn) maybeVar.getRawRoot()).invoke(strVar.getRawRoot()), kwEnableInfraCrl, boolVar.getRawRoot(),
                    kwAutosign, autoSignInputVar.getRawRoot(), kwCaTtl, intVar.getRawRoot(),
                    kwAllowHeaderCertInfo, boolVar.getRawRoot(), kwCakey,
                    ((IFn) maybeVar.getRawRoot()).invoke(strVar.getRawRoot()), kwManageInternalFilePermissions, boolVar.getRawRoot(),
                    kwRubyLoadPath, Tuple.create(strVar.getRawRoot()), kwAllowAuthorizationExtensions, boolVar.getRawRoot(),
                    kwAutosignMode,
                    ((IFn) maybeVar.getRawRoot()).invoke(autoSignModeVar.getRawRoot()),
                    kwPendingCsrWarnState, atomClass, kwCadir, strVar.getRawRoot(), kwAllowDuplicateCerts, boolVar.getRawRoot()));
            desiredCertificateStateVar.setMeta((IPersistentMap) desiredCertificateStateMeta);
            // Keyword enum: the keyword signed passes, but the string "signed" does not.
            desiredCertificateStateVar.bindRoot(((IFn) enumVar.getRawRoot()).invoke(kwSigned, kwRevoked));
            certificateStateVar.setMeta((IPersistentMap) certificateStateMeta);
            // String enum, the reverse of DesiredCertificateState: "requested" passes, the keyword
            // :requested does not.
            certificateStateVar.bindRoot(((IFn) enumVar.getRawRoot()).invoke("requested", "signed", "revoked"));
            certificateDetailsVar.setMeta((IPersistentMap) certificateDetailsMeta);
            // A map such as {:not_after "..." :not_before "..." :serial_number 42} passes;
            // serial_number must be an integer, not its hex text.
            certificateDetailsVar.bindRoot(RT.mapUniqueKeys(kwNotAfter, strVar.getRawRoot(), kwNotBefore, strVar.getRawRoot(),
                    kwSerialNumber, intVar.getRawRoot()));
            certificateStatusResultVar.setMeta((IPersistentMap) certificateStatusResultMeta);
            // The schema is whatever fn__60746 returns, computed once here and stored as the root.
            certificateStatusResultVar.bindRoot(((IFn) new certificate_authority$fn__60746()).invoke());
            certificateVar.setMeta((IPersistentMap) certificateMeta);
            // pred with no name argument; validation errors then show the predicate itself rather
            // than a chosen symbol.
            certificateVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(certificatePredVar.getRawRoot()));
            certificateRequestVar.setMeta((IPersistentMap) certificateRequestMeta);
            certificateRequestVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(certificateRequestPredVar.getRawRoot()));
            extensionVar.setMeta((IPersistentMap) extensionMeta);
            extensionVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(extensionPredVar.getRawRoot()));
            keyIdExtensionVar.setMeta((IPersistentMap) keyIdExtensionMeta);
            // Uses RT.map rather than mapUniqueKeys because one key is the Keyword schema's root
            // value; that entry lets the map carry any extra keyword keys with any values.
            keyIdExtensionVar.bindRoot(RT.map(kwKeyIdentifier, byteClassTuple, keywordVar.getRawRoot(), anyVar.getRawRoot()));
            certificateRevocationListVar.setMeta((IPersistentMap) certificateRevocationListMeta);
            certificateRevocationListVar.bindRoot(((IFn) predVar.getRawRoot()).invoke(crlPredVar.getRawRoot()));
            outcomeInfoVar.setMeta((IPersistentMap) outcomeInfoMeta);
            // For example {:outcome :not-found :message "no such certificate"} passes, while an
            // outcome of "error" as a string fails the keyword enum.
            outcomeInfoVar.bindRoot(RT.mapUniqueKeys(kwOutcome,
                    ((IFn) enumVar.getRawRoot()).invoke(kwSuccess, kwNotFound, kwError), kwMessage,
                    strVar.getRawRoot()));
            oidMappingsVar.setMeta((IPersistentMap) oidMappingsMeta);
            // A single schema-to-schema entry, so every key must be a string and every value a
            // keyword, for example {"1.2.3" :pp_role}.
            oidMappingsVar.bindRoot(RT.mapUniqueKeys(strVar.getRawRoot(), keywordVar.getRawRoot()));
            defaultAllowSubjAltNamesVar.setMeta((IPersistentMap) defaultAllowSubjAltNamesMeta);
            // Boolean.FALSE, not nil, so callers that test the value with false? see true.
            defaultAllowSubjAltNamesVar.bindRoot(Boolean.FALSE);
            defaultAllowAuthExtensionsVar.setMeta((IPersistentMap) defaultAllowAuthExtensionsMeta);
            defaultAllowAuthExtensionsVar.bindRoot(Boolean.FALSE);
            defaultAutoTtlRenewalVar.setMeta((IPersistentMap) defaultAutoTtlRenewalMeta);
            // String default in duration format; the derived seconds value follows.
            defaultAutoTtlRenewalVar.bindRoot("90d");
            defaultAutoTtlRenewalSecondsVar.setMeta((IPersistentMap) defaultAutoTtlRenewalSecondsMeta);
            // Invokes duration-str->sec once at load and stores the result, so both var roots
            // above must already be bound.
            defaultAutoTtlRenewalSecondsVar.bindRoot(((IFn) durationStrToSecVar.getRawRoot())
                    .invoke(defaultAutoTtlRenewalVar.getRawRoot()));
            crlExpirationWindowDaysVar.setMeta((IPersistentMap) crlExpirationWindowDaysMeta);
            // Boxed Long 30 taken from the constant set in initConstants1.
            crlExpirationWindowDaysVar.bindRoot(crlExpirationWindowDaysValue);
            defaultMaxPendingCsrsVar.setMeta((IPersistentMap) defaultMaxPendingCsrsMeta);
            // Boxed Long 50000; as the var's doc states, 0 would disable the cap.
            defaultMaxPendingCsrsVar.bindRoot(defaultMaxPendingCsrsValue);
            pendingCsrWarnIntervalMsVar.setMeta((IPersistentMap) pendingCsrWarnIntervalMsMeta);
            // 60 × 1000 = 60000 ms between repeated warning lines, computed with overflow-checked
            // long math.
            pendingCsrWarnIntervalMsVar.bindRoot(Numbers.num(Numbers.multiply(60L, 1000L)));
            makePendingCsrWarnStateVar.setMeta((IPersistentMap) makePendingCsrWarnStateMeta);
            // Function var that builds the warning state; CaSettings requires that state to be an
            // Atom.
            makePendingCsrWarnStateVar.bindRoot(new certificate_authority$make_pending_csr_warn_state());
            ((IFn) new certificate_authority$fn__60754()).invoke();
            sslServerCertVar.setMeta((IPersistentMap) sslServerCertMeta);
            // OID strings are bound as plain dotted-decimal text; their meaning is given by each
            // var's doc in initConstants2.
            sslServerCertVar.bindRoot("1.3.6.1.5.5.7.3.1");
            sslClientCertVar.setMeta((IPersistentMap) sslClientCertMeta);
            sslClientCertVar.bindRoot("1.3.6.1.5.5.7.3.2");
            puppetOidArcVar.setMeta((IPersistentMap) puppetOidArcMeta);
            // Parent arc string; the three ext vars below are this string plus ".1", ".2" and
            // ".3".
            puppetOidArcVar.bindRoot("1.3.6.1.4.1.34380.1");
            ppRegCertExtVar.setMeta((IPersistentMap) ppRegCertExtMeta);
            ppRegCertExtVar.bindRoot("1.3.6.1.4.1.34380.1.1");
            ppPrivCertExtVar.setMeta((IPersistentMap) ppPrivCertExtMeta);
            ppPrivCertExtVar.bindRoot("1.3.6.1.4.1.34380.1.2");
            ppAuthCertExtVar.setMeta((IPersistentMap) ppAuthCertExtMeta);
            ppAuthCertExtVar.bindRoot("1.3.6.1.4.1.34380.1.3");
            subjectAltNamesOidVar.setMeta((IPersistentMap) subjectAltNamesOidMeta);
            subjectAltNamesOidVar.bindRoot("2.5.29.17");
            cliAuthOidVar.setMeta((IPersistentMap) cliAuthOidMeta);
            // Starts with the ppAuthCertExt string, so it lies under that arc; puppet-short-names
            // reads this root, so it must be bound first.
            cliAuthOidVar.bindRoot("1.3.6.1.4.1.34380.1.3.39");
            puppetShortNamesVar.setMeta((IPersistentMap) puppetShortNamesMeta);
            // Looking up a keyword yields its OID string, e.g. :pp_role gives
            // "1.3.6.1.4.1.34380.1.1.13"; pp_cli_auth takes cli-auth-oid's root so the two can't
            // diverge, and pp_auth_role and pp_authorization sit under the ppAuthCertExt arc while
            // the rest sit under ppRegCertExt.
            puppetShortNamesVar.bindRoot(RT.mapUniqueKeys(kwPpRegion, "1.3.6.1.4.1.34380.1.1.18", kwPpApptier,
                    "1.3.6.1.4.1.34380.1.1.24", kwPpDepartment, "1.3.6.1.4.1.34380.1.1.15", kwPpProduct,
                    "1.3.6.1.4.1.34380.1.1.6", kwPpEmployee, "1.3.6.1.4.1.34380.1.1.10", kwPpCostCenter,
                    "1.3.6.1.4.1.34380.1.1.5", kwPpRole, "1.3.6.1.4.1.34380.1.1.13", kwPpApplication,
                    "1.3.6.1.4.1.34380.1.1.8", kwPpSoftwareVersion, "1.3.6.1.4.1.34380.1.1.14", kwPpCloudplatform,
                    "1.3.6.1.4.1.34380.1.1.23", kwPpService, "1.3.6.1.4.1.34380.1.1.9", kwPpOwner,
                    "1.3.6.1.4.1.34380.1.1.26", kwPpHostname, "1.3.6.1.4.1.34380.1.1.25", kwPpUuid,
                    "1.3.6.1.4.1.34380.1.1.1", kwPpSecuritypolicy, "1.3.6.1.4.1.34380.1.1.22", kwPpCliAuth,
                    cliAuthOidVar.getRawRoot(), kwPpAuthRole, "1.3.6.1.4.1.34380.1.3.13",
                    kwPpAuthorization, "1.3.6.1.4.1.34380.1.3.1", kwPpCreatedBy, "1.3.6.1.4.1.34380.1.1.11", kwPpNetwork,
                    "1.3.6.1.4.1.34380.1.1.21", kwPpPresharedKey, "1.3.6.1.4.1.34380.1.1.4", kwPpProject,
                    "1.3.6.1.4.1.34380.1.1.7", kwPpDatacenter, "1.3.6.1.4.1.34380.1.1.19", kwPpProvisioner,
                    "1.3.6.1.4.1.34380.1.1.17", kwPpCluster, "1.3.6.1.4.1.34380.1.1.16", kwPpEnvironment,
                    "1.3.6.1.4.1.34380.1.1.12", kwPpImageName, "1.3.6.1.4.1.34380.1.1.3", kwPpInstanceId,
                    "1.3.6.1.4.1.34380.1.1.2", kwPpZone, "1.3.6.1.4.1.34380.1.1.20"));
            ppAuthAutoRenewAttributeVar.setMeta((IPersistentMap) ppAuthAutoRenewAttributeMeta);
            // Another child of the ppAuthCertExt arc, with suffix ".2".
            ppAuthAutoRenewAttributeVar.bindRoot("1.3.6.1.4.1.34380.1.3.2");
            netscapeCommentValueVar.setMeta((IPersistentMap) netscapeCommentValueMeta);
            // Fixed text placed in the Netscape Comment extension.
            netscapeCommentValueVar.bindRoot("Puppet Server Internal Certificate");
            maxCaTtlVar.setMeta((IPersistentMap) maxCaTtlMeta);
            // 50 × 365 days × 86400 s = 1576800000 seconds; leap days are not counted.
            maxCaTtlVar.bindRoot(maxCaTtlValue);
            privateKeyPermsVar.setMeta((IPersistentMap) privateKeyPermsMeta);
            // Owner read/write, group read, others nothing; in octal 0640.
            privateKeyPermsVar.bindRoot("rw-r-----");
            publicKeyPermsVar.setMeta((IPersistentMap) publicKeyPermsMeta);
            // Owner read/write, group and others read; in octal 0644.
            publicKeyPermsVar.bindRoot("rw-r--r--");
            privateKeyDirPermsVar.setMeta((IPersistentMap) privateKeyDirPermsMeta);
            // Owner full access, group read and execute, others nothing; in octal 0750.
            privateKeyDirPermsVar.bindRoot("rwxr-x---");
            ((IFn) new certificate_authority$fn__60778()).invoke();
            ((IFn) new certificate_authority$fn__60801()).invoke();
            ((IFn) new certificate_authority$fn__60824()).invoke();
            pathToCertVar.setMeta((IPersistentMap) pathToCertMeta);
            // Path helpers bound as fresh function objects; the doc strings in initConstants2
            // describe their signeddir/csrdir arguments.
            pathToCertVar.bindRoot(new certificate_authority$path_to_cert());
            pathToCertRequestVar.setMeta((IPersistentMap) pathToCertRequestMeta);
            pathToCertRequestVar.bindRoot(new certificate_authority$path_to_cert_request());
            createParentDirectoriesVar.setMeta((IPersistentMap) createParentDirectoriesMeta);
            // The var's arglist metadata records a :pre check that paths is sequential.
            createParentDirectoriesVar.bindRoot(new certificate_authority$create_parent_directories_BANG_());
            inputStreamToByteArrayVar.setMeta((IPersistentMap) inputStreamToByteArrayMeta);
            // Function var for input-stream->byte-array.
            inputStreamToByteArrayVar.bindRoot(new certificate_authority$input_stream__GT_byte_array());
            ((IFn) new certificate_authority$fn__60859()).invoke();
            ((IFn) new certificate_authority$fn__60882()).invoke();
            containsUppercaseVar.setMeta((IPersistentMap) containsUppercaseMeta);
            // Function var for contains-uppercase?.
            containsUppercaseVar.bindRoot(new certificate_authority$contains_uppercase_QMARK_());
            ((IFn) new certificate_authority$fn__60906()).invoke();
            ((IFn) new certificate_authority$fn__60929()).invoke();
            ((IFn) new certificate_authority$fn__60952()).invoke();
            ((IFn) new certificate_authority$fn__60975()).invoke();
            ((IFn) new certificate_authority$fn__61006()).invoke();
            ((IFn) new certificate_authority$fn__61030()).invoke();
            ((IFn) new certificate_authority$fn__61054()).invoke();
            ((IFn) new certificate_authority$fn__61078()).invoke();
            ((IFn) new certificate_authority$fn__61102()).invoke();
            ((IFn) new certificate_authority$fn__61126()).invoke();
            ((IFn) new certificate_authority$fn__61150()).invoke();
            inventoryDateFormatterVar.setMeta((IPersistentMap) inventoryDateFormatterMeta);
            // The formatter is built once here by invoking clj-time.format/formatter and shared
            // through the var; the pattern string is passed to it as written.
            inventoryDateFormatterVar.bindRoot(((IFn) formatterVar.getRawRoot()).invoke("YYY-MM-dd'T'HH:mm:ssz"));
            ((IFn) new certificate_authority$fn__61173()).invoke();
            ((IFn) new certificate_authority$fn__61196()).invoke();
            ((IFn) new certificate_authority$fn__61225()).invoke();
            ((IFn) new certificate_authority$fn__61250()).invoke();
            ((IFn) new certificate_authority$fn__61274()).invoke();
            ((IFn) new certificate_authority$fn__61301()).invoke();
            symlinkCadirVar.setMeta((IPersistentMap) symlinkCadirMeta);
            // Function var for symlink-cadir.
            symlinkCadirVar.bindRoot(new certificate_authority$symlink_cadir());
            certToSkiHexVar.setMeta((IPersistentMap) certToSkiHexMeta);
            // SKI and AKI hex helpers; per their docs the SKI version throws when the extension is
            // absent, while the AKI version returns nil.
            certToSkiHexVar.bindRoot(new certificate_authority$cert__GT_ski_hex());
            certToAkiHexVar.setMeta((IPersistentMap) certToAkiHexMeta);
            certToAkiHexVar.bindRoot(new certificate_authority$cert__GT_aki_hex());
            keyValidForCertVar.setMeta((IPersistentMap) keyValidForCertMeta);
            // Function var for key-valid-for-cert?.
            keyValidForCertVar.bindRoot(new certificate_authority$key_valid_for_cert_QMARK_());
            makeSignerFnVar.setMeta((IPersistentMap) makeSignerFnMeta);
            // Private signer-function builder; its metadata carries :private true, so other
            // namespaces cannot resolve it by its plain name.
            makeSignerFnVar.bindRoot(new certificate_authority$make_signer_fn());
            ((IFn) new certificate_authority$fn__61345()).invoke();
            ((IFn) new certificate_authority$fn__61371()).invoke();
            ((IFn) new certificate_authority$fn__61396()).invoke();
            patternMatchDotVar.setMeta((IPersistentMap) patternMatchDotMeta);
            // Binds the compiled pattern for a literal dot, suitable for splitting a name into
            // dot-separated labels.
            patternMatchDotVar.bindRoot(patternDot);
            patternStartsWithVar.setMeta((IPersistentMap) patternStartsWithMeta);
            // Compiled pattern requiring the first character to be an ASCII letter, digit or
            // underscore.
            patternStartsWithVar.bindRoot(patternStartsWith);
            patternMatchesAlnumVar.setMeta((IPersistentMap) patternMatchesAlnumMeta);
            // Compiled pattern for a run of letters, digits, hyphens and underscores ending in a
            // letter, digit or underscore.
            patternMatchesAlnumVar.bindRoot(patternMatchesAlnum);
            ((IFn) new certificate_authority$fn__61424()).invoke();
            ((IFn) new certificate_authority$fn__61457()).invoke();
            ((IFn) new certificate_authority$fn__61484()).invoke();
            ((IFn) new certificate_authority$fn__61507()).invoke();
            ((IFn) new certificate_authority$fn__61540()).invoke();
            ((IFn) new certificate_authority$fn__61574()).invoke();
            ((IFn) new certificate_authority$fn__61601()).invoke();
            ((IFn) new certificate_authority$fn__61629()).invoke();
            ((IFn) new certificate_authority$fn__61662()).invoke();
            ((IFn) new certificate_authority$fn__61691()).invoke();
            ((IFn) new certificate_authority$fn__61723()).invoke();
            ((IFn) new certificate_authority$fn__61748()).invoke();
            ((IFn) new certificate_authority$fn__61774()).invoke();
            ((IFn) new certificate_authority$fn__61803()).invoke();
            ((IFn) new certificate_authority$fn__61830()).invoke();
            ((IFn) new certificate_authority$fn__61860()).invoke();
            ((IFn) new certificate_authority$fn__61890()).invoke();
            ((IFn) new certificate_authority$fn__61917()).invoke();
            ((IFn) new certificate_authority$fn__61946()).invoke();
            ((IFn) new certificate_authority$fn__61971()).invoke();
            ((IFn) new certificate_authority$fn__61996()).invoke();
            ((IFn) new certificate_authority$fn__62021()).invoke();
            ((IFn) new certificate_authority$fn__62051()).invoke();
            ((IFn) new certificate_authority$fn__62079()).invoke();
            reportCertEventVar.setMeta((IPersistentMap) reportCertEventMeta);
            // Activity-reporting function vars; extract-signee is private and bound before
            // generate-cert-message-from-request.
            reportCertEventVar.bindRoot(new certificate_authority$report_cert_event());
            extractSigneeVar.setMeta((IPersistentMap) extractSigneeMeta);
            extractSigneeVar.bindRoot(new certificate_authority$extract_signee());
            generateCertMessageVar.setMeta((IPersistentMap) generateCertMessageMeta);
            generateCertMessageVar.bindRoot(new certificate_authority$generate_cert_message_from_request());
            createReportActivityFnVar.setMeta((IPersistentMap) createReportActivityFnMeta);
            // Closure builders bound after the event functions they wrap.
            createReportActivityFnVar.bindRoot(new certificate_authority$create_report_activity_fn());
            reportCaEventVar.setMeta((IPersistentMap) reportCaEventMeta);
            reportCaEventVar.bindRoot(new certificate_authority$report_ca_event());
            createCaActivityFnVar.setMeta((IPersistentMap) createCaActivityFnMeta);
            createCaActivityFnVar.bindRoot(new certificate_authority$create_ca_activity_fn());
            ((IFn) new certificate_authority$fn__62124()).invoke();
            getCsrOrThrowVar.setMeta((IPersistentMap) getCsrOrThrowMeta);
            // Private function var for get-csr-or-throw.
            getCsrOrThrowVar.bindRoot(new certificate_authority$get_csr_or_throw());
            ((IFn) new certificate_authority$fn__62156()).invoke();
            ((IFn) new certificate_authority$fn__62191()).invoke();
            ((IFn) new certificate_authority$fn__62227()).invoke();
            ((IFn) new certificate_authority$fn__62253()).invoke();
            ((IFn) new certificate_authority$fn__62281()).invoke();
            ((IFn) new certificate_authority$fn__62316()).invoke();
            ((IFn) new certificate_authority$fn__62340()).invoke();
            ((IFn) new certificate_authority$fn__62371()).invoke();
            maybeWarnPendingCsrLimitVar.setMeta((IPersistentMap) maybeWarnPendingCsrLimitMeta);
            // Function var for maybe-warn-pending-csr-limit!; the throttle it applies uses the
            // 60000 ms interval bound earlier.
            maybeWarnPendingCsrLimitVar.bindRoot(new certificate_authority$maybe_warn_pending_csr_limit_BANG_());
            ((IFn) new certificate_authority$fn__62412()).invoke();
            ((IFn) new certificate_authority$fn__62450()).invoke();
            ((IFn) new certificate_authority$fn__62475()).invoke();
            ((IFn) new certificate_authority$fn__62498()).invoke();
            ((IFn) new certificate_authority$fn__62522()).invoke();
            ((IFn) new certificate_authority$fn__62551()).invoke();
            ((IFn) new certificate_authority$fn__62575()).invoke();
            ((IFn) new certificate_authority$fn__62600()).invoke();
            ((IFn) new certificate_authority$fn__62629()).invoke();
            ((IFn) new certificate_authority$fn__62664()).invoke();
            ((IFn) new certificate_authority$fn__62691()).invoke();
            ((IFn) new certificate_authority$fn__62724()).invoke();
            migrationSentinelFilenameVar.setMeta((IPersistentMap) migrationSentinelFilenameMeta);
            // Plain filename string; migration-sentinel-path combines it with confdir.
            migrationSentinelFilenameVar.bindRoot("ca_storage_migrated");
            cadirContainsCaMaterialVar.setMeta((IPersistentMap) cadirContainsCaMaterialMeta);
            // Private helper checking cacert and cakey paths from a settings map.
            cadirContainsCaMaterialVar.bindRoot(new certificate_authority$cadir_contains_ca_material_QMARK_());
            migrationSentinelPathVar.setMeta((IPersistentMap) migrationSentinelPathMeta);
            // Private helper returning the sentinel path, or nil when confdir is nil or blank.
            migrationSentinelPathVar.bindRoot(new certificate_authority$migration_sentinel_path());
            migrationSentinelPresentVar.setMeta((IPersistentMap) migrationSentinelPresentMeta);
            // Private helper taking a map destructured for confdir.
            migrationSentinelPresentVar.bindRoot(new certificate_authority$migration_sentinel_present_QMARK_());
            priorCaEvidenceVar.setMeta((IPersistentMap) priorCaEvidenceMeta);
            // Private helper that combines the two evidence checks above, so it is bound after
            // them.
            priorCaEvidenceVar.bindRoot(new certificate_authority$prior_ca_evidence_QMARK_());
            ((IFn) new certificate_authority$fn__62767()).invoke();
            ((IFn) new certificate_authority$fn__62796()).invoke();
            ((IFn) new certificate_authority$fn__62825()).invoke();
            ((IFn) new certificate_authority$fn__62849()).invoke();
            ((IFn) new certificate_authority$fn__62872()).invoke();
            ((IFn) new certificate_authority$fn__62898()).invoke();
            ((IFn) new certificate_authority$fn__62923()).invoke();
            ((IFn) new certificate_authority$fn__62954()).invoke();
            ((IFn) new certificate_authority$fn__62991()).invoke();
            ((IFn) new certificate_authority$fn__63020()).invoke();
            ((IFn) new certificate_authority$fn__63057()).invoke();
            ((IFn) new certificate_authority$fn__63084()).invoke();
            ((IFn) new certificate_authority$fn__63120()).invoke();
            invokeCrlCallbacksVar.setMeta((IPersistentMap) invokeCrlCallbacksMeta);
            // Private callback invoker for CRL changes.
            invokeCrlCallbacksVar.bindRoot(new certificate_authority$invoke_crl_callbacks_BANG_());
            ((IFn) new certificate_authority$fn__63178()).invoke();
            ((IFn) new certificate_authority$fn__63221()).invoke();
            ((IFn) new certificate_authority$fn__63266()).invoke();
            ((IFn) new certificate_authority$fn__63310()).invoke();
            ((IFn) new certificate_authority$fn__63395()).invoke();
            ((IFn) new certificate_authority$fn__63431()).invoke();
            ((IFn) new certificate_authority$fn__63476()).invoke();
            ((IFn) new certificate_authority$fn__63536()).invoke();
            ((IFn) new certificate_authority$fn__63562()).invoke();
            ((IFn) new certificate_authority$fn__63588()).invoke();
            csrValidationFailureVar.setMeta((IPersistentMap) csrValidationFailureMeta);
            // Function var for csr-validation-failure?.
            csrValidationFailureVar.bindRoot(new certificate_authority$csr_validation_failure_QMARK_());
            ((IFn) new certificate_authority$fn__63616()).invoke();
            ((IFn) new certificate_authority$fn__63648()).invoke();
            ((IFn) new certificate_authority$fn__63675()).invoke();
            ((IFn) new certificate_authority$fn__63701()).invoke();
            ((IFn) new certificate_authority$fn__63745()).invoke();
            knownCaAliasesVar.setMeta((IPersistentMap) knownCaAliasesMeta);
            // Root is the shared ["signer" "root"] vector built in initConstants3.
            knownCaAliasesVar.bindRoot(signerRootTuple);
            ((IFn) new certificate_authority$fn__63768()).invoke();
            ((IFn) new certificate_authority$fn__63803()).invoke();
            ((IFn) new certificate_authority$fn__63831()).invoke();
            ((IFn) new certificate_authority$fn__63856()).invoke();
            ((IFn) new certificate_authority$fn__63881()).invoke();
            ((IFn) new certificate_authority$fn__63906()).invoke();
            ((IFn) new certificate_authority$fn__63932()).invoke();
            ((IFn) new certificate_authority$fn__63957()).invoke();
            ((IFn) new certificate_authority$fn__63984()).invoke();
            ((IFn) new certificate_authority$fn__64011()).invoke();
            ((IFn) new certificate_authority$fn__64037()).invoke();
            ((IFn) new certificate_authority$fn__64069()).invoke();
            ((IFn) new certificate_authority$fn__64094()).invoke();
            ((IFn) new certificate_authority$fn__64121()).invoke();
            ((IFn) new certificate_authority$fn__64147()).invoke();
            ((IFn) new certificate_authority$fn__64194()).invoke();
            ((IFn) new certificate_authority$fn__64235()).invoke();
        } catch (Throwable ex) {
            // rethrow's return type lets this line be written as a throw; the original throwable
            // still reaches the static initializer unchanged, not wrapped.
            throw rethrow(ex);
        }
    }

    /**
     * Fills the first slice of fields; it only interns vars, keywords and symbols, builds maps and
     * compiles patterns, and does not run any namespace function.
     */
    public static void initConstants0() {
        // RT.var interns the var in the named namespace, creating the namespace if needed, so the
        // lookup succeeds even before clojure.core's var is bound.
        inNsVar = RT.var("clojure.core", "in-ns");
        // Symbol.intern with a null namespace gives an unqualified symbol, which is what in-ns
        // expects.
        nsSym = Symbol.intern(null, "puppetlabs.puppetserver.certificate-authority");
        clojureCoreSym = Symbol.intern(null, "clojure.core");
        // Interning here creates the var unbound; load() later binds its root.
        defaultCrlCacheMaxBytesVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-crl-cache-max-bytes");
        // Metadata maps record :line, :column, :file and, where present, :doc; doc lookup and
        // stack traces read these keys.
        defaultCrlCacheMaxBytesMeta = (AFn) RT.map(RT.keyword(null, "line"), 38, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Default maximum CRL PEM byte length to hold in the in-process !crl-cache and\n   the filesystem CRL parsed-object cache. CRLs exceeding this threshold are read\n   from storage on demand rather than cached in the JVM heap. 10 MB.\n\n   NOTE: filesystem-storage-service has its own identically-valued copy of this\n   constant. If you change this value, update the sibling def in\n   puppetlabs.services.ca.filesystem-storage-service as well.");
        // Var for the single-token duration pattern.
        digitsWithUnitPatternVar = RT.var("puppetlabs.puppetserver.certificate-authority", "digits-with-unit-pattern");
        digitsWithUnitPatternMeta = (AFn) RT.map(RT.keyword(null, "line"), 49, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Matches one token such as "12h", with group 1 = "12" and group 2 = "h"; units are single
        // lowercase letters, so "12H" does not match.
        digitsWithUnitPattern = Pattern.compile("(\\d+)(y|d|h|m|s)");
        // Var for the repeated-token duration pattern.
        repeatedDigitsWithUnitPatternVar = RT.var("puppetlabs.puppetserver.certificate-authority", "repeated-digits-with-unit-pattern");
        repeatedDigitsWithUnitPatternMeta = (AFn) RT.map(RT.keyword(null, "line"), 50, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // With matches(), "1y30d" matches in full, but "1y 30d" does not, because nothing in the
        // pattern allows a space.
        repeatedDigitsWithUnitPattern = Pattern.compile("((\\d+)(y|d|h|m|s))+");
        durationStringPredVar = RT.var("puppetlabs.puppetserver.certificate-authority", "duration-string?");
        // :arglists is a list of parameter vectors; here one vector with the single symbol
        // maybe-duration-string.
        durationStringPredMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null,
                "maybe-duration-string"))})), RT.keyword(null, "doc"),
                "Returns true if string is formatted with duration string pairs only, otherwise returns nil.\n   Ignores whitespace.",
                RT.keyword(null, "line"), 52, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for duration-str->sec.
        durationStrToSecVar = RT.var("puppetlabs.puppetserver.certificate-authority", "duration-str->sec");
        // One-parameter arglist, string-input.
        durationStrToSecMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "string-input"))})),
                RT.keyword(null, "doc"),
                "Converts a string containing any combination of duration string pairs in the format '<num>y' '<num>d' '<num>m' '<num>h' '<num>s'\n   to a total number of seconds.\n   nil is returned if the input is not a string or not a string containing any valid duration string pairs.",
                RT.keyword(null, "line"), 60, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for get-ca-ttl.
        getCaTtlVar = RT.var("puppetlabs.puppetserver.certificate-authority", "get-ca-ttl");
        // Two-parameter arglist: puppetserver and certificate-authority.
        getCaTtlMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "puppetserver"),
                Symbol.intern(null, "certificate-authority"))})), RT.keyword(null, "doc"),
                "Returns ca-ttl value as an integer. If a value is set in certificate-authority that value is returned.\n   Otherwise puppet config setting is returned",
                RT.keyword(null, "line"), 82, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for AutoSignInput.
        autoSignInputVar = RT.var("puppetlabs.puppetserver.certificate-authority", "AutoSignInput");
        autoSignInputMeta = (AFn) RT.map(RT.keyword(null, "line"), 95, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // cond-pre, Bool and Str come from schema.core; RT.var creates the vars if that namespace
        // is not loaded yet, but their roots would then be unbound when load() reads them.
        condPreVar = RT.var("schema.core", "cond-pre");
        boolVar = RT.var("schema.core", "Bool");
        strVar = RT.var("schema.core", "Str");
        // Var for AutoSignMode.
        autoSignModeVar = RT.var("puppetlabs.puppetserver.certificate-authority", "AutoSignMode");
        autoSignModeMeta = (AFn) RT.map(RT.keyword(null, "line"), 98, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Explicit autosign mode configured via certificate-authority.autosign in ca.conf.\n   Special values: \"disabled\" (never sign), \"enabled\" (always sign), \"rules\"\n   (consult storage autosign rules). Any other string is treated as an absolute path\n   to an autosign script invoked without filesystem permission-bit detection.");
        // Var for CertificateOrCSR.
        certificateOrCsrVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateOrCSR");
        certificateOrCsrMeta = (AFn) RT.map(RT.keyword(null, "line"), 105, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Resolving these two classes here makes a missing Bouncy Castle jar fail class
        // initialization.
        x509CertificateClass = RT.classForName("java.security.cert.X509Certificate");
        pkcs10CsrClass = RT.classForName("org.bouncycastle.pkcs.PKCS10CertificationRequest");
        // Var for TTLDuration.
        ttlDurationVar = RT.var("puppetlabs.puppetserver.certificate-authority", "TTLDuration");
        ttlDurationMeta = (AFn) RT.map(RT.keyword(null, "line"), 108, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // schema.core/Int var.
        intVar = RT.var("schema.core", "Int");
        // Var for MasterSettings.
        masterSettingsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "MasterSettings");
        masterSettingsMeta = (AFn) RT.map(RT.keyword(null, "line"), 111, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Settings from Puppet that are necessary for SSL initialization on the master.\n   Most of these are files and directories within the SSL directory, excluding\n   the CA directory and its contents; see `CaSettings` for more information.\n   All of these are Puppet configuration settings.");
        // Unqualified keywords; RT.keyword interns them, so equal keywords share one instance and
        // compare by identity.
        kwKeylength = RT.keyword(null, "keylength");
        kwHostcrl = RT.keyword(null, "hostcrl");
        kwHostprivkey = RT.keyword(null, "hostprivkey");
        kwHostcert = RT.keyword(null, "hostcert");
        kwRequestdir = RT.keyword(null, "requestdir");
        // Hyphenated keyword names here, unlike the underscored keys of CertificateDetails.
        kwDnsAltNames = RT.keyword(null, "dns-alt-names");
        kwLocalcacert = RT.keyword(null, "localcacert");
        kwCsrAttributes = RT.keyword(null, "csr-attributes");
        kwPrivatekeydir = RT.keyword(null, "privatekeydir");
        kwCertdir = RT.keyword(null, "certdir");
        kwHostpubkey = RT.keyword(null, "hostpubkey");
        // Var for AccessControl.
        accessControlVar = RT.var("puppetlabs.puppetserver.certificate-authority", "AccessControl");
        accessControlMeta = (AFn) RT.map(RT.keyword(null, "line"), 128, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Defines which clients are allowed access to the various CA endpoints.\n   Each endpoint has a sub-section containing the client whitelist.\n   Currently we only control access to the certificate_status(es) endpoints.");
        // Schema helper and key for the optional certificate-status entry.
        optionalKeyVar = RT.var("schema.core", "optional-key");
        kwCertificateStatus = RT.keyword(null, "certificate-status");
        // Var from the ringutils namespace used as the whitelist value schema.
        whitelistSettingsVar = RT.var("puppetlabs.puppetserver.ringutils", "WhitelistSettings");
        // Var for positive-integer?.
        positiveIntegerPredVar = RT.var("puppetlabs.puppetserver.certificate-authority", "positive-integer?");
        // One-parameter arglist named i.
        positiveIntegerPredMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "i"))})),
                RT.keyword(null, "line"), 134, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for PosInt.
        posIntVar = RT.var("puppetlabs.puppetserver.certificate-authority", "PosInt");
        posIntMeta = (AFn) RT.map(RT.keyword(null, "line"), 139, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Any integer z in Z where z > 0.");
        // schema.core/pred var, used for PosInt, NonNegInt, the lock-timeout schema and the
        // ssl-utils wrappers.
        predVar = RT.var("schema.core", "pred");
        // Symbol given to pred as the failure name.
        positiveIntegerSym = Symbol.intern(null, "positive-integer?");
        // Var for non-negative-integer?.
        nonNegIntegerPredVar = RT.var("puppetlabs.puppetserver.certificate-authority", "non-negative-integer?");
        nonNegIntegerPredMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "i"))})),
                RT.keyword(null, "line"), 143, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for NonNegInt.
        nonNegIntVar = RT.var("puppetlabs.puppetserver.certificate-authority", "NonNegInt");
        nonNegIntMeta = (AFn) RT.map(RT.keyword(null, "line"), 148, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Any integer z in Z where z >= 0.");
        // Symbol given to pred as the failure name.
        nonNegIntegerSym = Symbol.intern(null, "non-negative-integer?");
        // Var for LockTimeoutSecondsOrNonBlocking.
        lockTimeoutVar = RT.var("puppetlabs.puppetserver.certificate-authority", "LockTimeoutSecondsOrNonBlocking");
        lockTimeoutMeta = (AFn) RT.map(RT.keyword(null, "line"), 152, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Schema for a per-call lock-timeout value: 0 (non-blocking sentinel \u2014 fail immediately\n   if the lock is already held) OR any integer in [1, 3600].\n   Rejects Long/MAX_VALUE and other large values because tryLock's internal deadline\n   computation (System.nanoTime() + nanoseconds) overflows to a negative long for very\n   large second values, causing tryLock to return false immediately (instant 503) instead\n   of waiting.\n   See also puppetlabs.services.ca.filesystem-storage-service/LockTimeoutSeconds, the\n   stored-config equivalent (excludes 0).\n   Zero is valid here but not in stored config because callers explicitly opt into\n   try-and-fail-immediately semantics by passing 0.");
        // Symbol given to pred as the failure name; it names the predicate but is not a var.
        lockTimeoutSym = Symbol.intern(null, "lock-timeout-seconds-or-non-blocking?");
        // Var for CaSettings.
        caSettingsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CaSettings");
        caSettingsMeta = (AFn) RT.map(RT.keyword(null, "line"), 166, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Settings from Puppet that are necessary for CA initialization\n   and request handling during normal Puppet operation.\n   Most of these are Puppet configuration settings.");
        // First CaSettings keys; the rest are set in initConstants1.
        kwMaxPendingCsrs = RT.keyword(null, "max-pending-csrs");
        kwCaName = RT.keyword(null, "ca-name");
    }

    /**
     * Second slice: the remaining CaSettings keys, the status, detail and outcome schema vars, and
     * the defaults for CRL and pending-CSR handling.
     */
    public static void initConstants1() {
        kwGemPath = RT.keyword(null, "gem-path");
        kwConfdir = RT.keyword(null, "confdir");
        // schema.core/maybe var.
        maybeVar = RT.var("schema.core", "maybe");
        kwAccessControl = RT.keyword(null, "access-control");
        kwAllowSubjectAltNames = RT.keyword(null, "allow-subject-alt-names");
        kwAutoRenewalCertTtl = RT.keyword(null, "auto-renewal-cert-ttl");
        kwAllowAutoRenewal = RT.keyword(null, "allow-auto-renewal");
        kwCacert = RT.keyword(null, "cacert");
        kwEnableInfraCrl = RT.keyword(null, "enable-infra-crl");
        kwAutosign = RT.keyword(null, "autosign");
        kwCaTtl = RT.keyword(null, "ca-ttl");
        kwAllowHeaderCertInfo = RT.keyword(null, "allow-header-cert-info");
        kwCakey = RT.keyword(null, "cakey");
        kwManageInternalFilePermissions = RT.keyword(null, "manage-internal-file-permissions");
        kwRubyLoadPath = RT.keyword(null, "ruby-load-path");
        kwAllowAuthorizationExtensions = RT.keyword(null, "allow-authorization-extensions");
        kwAutosignMode = RT.keyword(null, "autosign-mode");
        kwPendingCsrWarnState = RT.keyword(null, "pending-csr-warn-state");
        // Class for clojure.lang.Atom, used as the schema of pending-csr-warn-state.
        atomClass = RT.classForName("clojure.lang.Atom");
        kwCadir = RT.keyword(null, "cadir");
        kwAllowDuplicateCerts = RT.keyword(null, "allow-duplicate-certs");
        // Var for DesiredCertificateState.
        desiredCertificateStateVar = RT.var("puppetlabs.puppetserver.certificate-authority", "DesiredCertificateState");
        desiredCertificateStateMeta = (AFn) RT.map(RT.keyword(null, "line"), 213, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The pair of states that may be submitted to the certificate\n   status endpoint for signing and revoking certificates.");
        // schema.core/enum var, shared by three enum schemas.
        enumVar = RT.var("schema.core", "enum");
        kwSigned = RT.keyword(null, "signed");
        kwRevoked = RT.keyword(null, "revoked");
        // Var for CertificateState.
        certificateStateVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateState");
        certificateStateMeta = (AFn) RT.map(RT.keyword(null, "line"), 218, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The list of states a certificate may be in.");
        // Var for CertificateDetails.
        certificateDetailsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateDetails");
        certificateDetailsMeta = (AFn) RT.map(RT.keyword(null, "line"), 222, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "CA and client certificate details; notAfter, notBefore and serial values.");
        // Underscored keyword names matching CertificateDetails.
        kwNotAfter = RT.keyword(null, "not_after");
        kwNotBefore = RT.keyword(null, "not_before");
        kwSerialNumber = RT.keyword(null, "serial_number");
        // Var for CertificateStatusResult.
        certificateStatusResultVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateStatusResult");
        certificateStatusResultMeta = (AFn) RT.map(RT.keyword(null, "line"), 228, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Various information about the state of a certificate or\n   certificate request that is provided by the certificate\n   status endpoint.");
        // Var for Certificate.
        certificateVar = RT.var("puppetlabs.puppetserver.certificate-authority", "Certificate");
        certificateMeta = (AFn) RT.map(RT.keyword(null, "line"), 247, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Predicate var from puppetlabs.ssl-utils.core; its root is read when load() builds the
        // schema.
        certificatePredVar = RT.var("puppetlabs.ssl-utils.core", "certificate?");
        // Var for CertificateRequest.
        certificateRequestVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateRequest");
        certificateRequestMeta = (AFn) RT.map(RT.keyword(null, "line"), 250, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // ssl-utils predicate for certificate requests.
        certificateRequestPredVar = RT.var("puppetlabs.ssl-utils.core", "certificate-request?");
        // Var for Extension.
        extensionVar = RT.var("puppetlabs.puppetserver.certificate-authority", "Extension");
        extensionMeta = (AFn) RT.map(RT.keyword(null, "line"), 253, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // ssl-utils predicate for extensions.
        extensionPredVar = RT.var("puppetlabs.ssl-utils.core", "extension?");
        // Var for KeyIdExtension.
        keyIdExtensionVar = RT.var("puppetlabs.puppetserver.certificate-authority", "KeyIdExtension");
        keyIdExtensionMeta = (AFn) RT.map(RT.keyword(null, "line"), 256, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        kwKeyIdentifier = RT.keyword(null, "key-identifier");
        // Resolves java.lang.Byte and wraps it in a one-element vector to form a sequence-of-Byte
        // schema.
        byteClassTuple = (AFn) Tuple.create(RT.classForName("java.lang.Byte"));
        // schema.core Keyword and Any vars.
        keywordVar = RT.var("schema.core", "Keyword");
        anyVar = RT.var("schema.core", "Any");
        // Var for CertificateRevocationList.
        certificateRevocationListVar = RT.var("puppetlabs.puppetserver.certificate-authority", "CertificateRevocationList");
        certificateRevocationListMeta = (AFn) RT.map(RT.keyword(null, "line"), 260, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // ssl-utils predicate for CRLs.
        crlPredVar = RT.var("puppetlabs.ssl-utils.core", "certificate-revocation-list?");
        // Var for OutcomeInfo.
        outcomeInfoVar = RT.var("puppetlabs.puppetserver.certificate-authority", "OutcomeInfo");
        outcomeInfoMeta = (AFn) RT.map(RT.keyword(null, "line"), 263, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Generic map of outcome & message for API consumers");
        // Keys and enum values used by OutcomeInfo.
        kwOutcome = RT.keyword(null, "outcome");
        kwSuccess = RT.keyword(null, "success");
        kwNotFound = RT.keyword(null, "not-found");
        kwError = RT.keyword(null, "error");
        kwMessage = RT.keyword(null, "message");
        // Var for OIDMappings.
        oidMappingsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "OIDMappings");
        oidMappingsMeta = (AFn) RT.map(RT.keyword(null, "line"), 268, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for default-allow-subj-alt-names.
        defaultAllowSubjAltNamesVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-allow-subj-alt-names");
        defaultAllowSubjAltNamesMeta = (AFn) RT.map(RT.keyword(null, "line"), 271, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for default-allow-auth-extensions.
        defaultAllowAuthExtensionsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-allow-auth-extensions");
        defaultAllowAuthExtensionsMeta = (AFn) RT.map(RT.keyword(null, "line"), 274, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for default-auto-ttl-renewal.
        defaultAutoTtlRenewalVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-auto-ttl-renewal");
        defaultAutoTtlRenewalMeta = (AFn) RT.map(RT.keyword(null, "line"), 277, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for default-auto-ttl-renewal-seconds.
        defaultAutoTtlRenewalSecondsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-auto-ttl-renewal-seconds");
        defaultAutoTtlRenewalSecondsMeta = (AFn) RT.map(RT.keyword(null, "line"), 280, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for crl-expiration-window-days.
        crlExpirationWindowDaysVar = RT.var("puppetlabs.puppetserver.certificate-authority", "crl-expiration-window-days");
        crlExpirationWindowDaysMeta = (AFn) RT.map(RT.keyword(null, "line"), 284, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Autoboxed to a Long, the type Clojure uses for integer literals.
        crlExpirationWindowDaysValue = 30L;
        // Var for default-max-pending-csrs.
        defaultMaxPendingCsrsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "default-max-pending-csrs");
        defaultMaxPendingCsrsMeta = (AFn) RT.map(RT.keyword(null, "line"), 286, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Default cap on the number of pending CSRs storage will hold at once.\n   0 disables the cap.");
        // Autoboxed Long 50000.
        defaultMaxPendingCsrsValue = 50000L;
        // Var for pending-csr-warn-interval-ms.
        pendingCsrWarnIntervalMsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "pending-csr-warn-interval-ms");
        pendingCsrWarnIntervalMsMeta = (AFn) RT.map(RT.keyword(null, "line"), 291, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Minimum time between repeated pending-CSR-limit warning log lines.");
        // Var for make-pending-csr-warn-state; its metadata is set in initConstants2.
        makePendingCsrWarnStateVar = RT.var("puppetlabs.puppetserver.certificate-authority", "make-pending-csr-warn-state");
    }

    /**
     * Third slice: OID vars and keyword short names, permission strings, and the path and I/O
     * helper vars.
     */
    public static void initConstants2() {
        // An empty parameter vector: make-pending-csr-warn-state takes no arguments.
        makePendingCsrWarnStateMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "line"), 295,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for ssl-server-cert.
        sslServerCertVar = RT.var("puppetlabs.puppetserver.certificate-authority", "ssl-server-cert");
        sslServerCertMeta = (AFn) RT.map(RT.keyword(null, "line"), 315, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "OID which indicates that a certificate can be used as an SSL server\n  certificate.");
        // Var for ssl-client-cert.
        sslClientCertVar = RT.var("puppetlabs.puppetserver.certificate-authority", "ssl-client-cert");
        sslClientCertMeta = (AFn) RT.map(RT.keyword(null, "line"), 320, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "OID which indicates that a certificate can be used as an SSL client\n  certificate.");
        // Var for puppet-oid-arc.
        puppetOidArcVar = RT.var("puppetlabs.puppetserver.certificate-authority", "puppet-oid-arc");
        puppetOidArcMeta = (AFn) RT.map(RT.keyword(null, "line"), 328, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The parent OID for all Puppet Labs specific X.509 certificate extensions.");
        // Vars for the three extension-arc OIDs.
        ppRegCertExtVar = RT.var("puppetlabs.puppetserver.certificate-authority", "ppRegCertExt");
        ppRegCertExtMeta = (AFn) RT.map(RT.keyword(null, "line"), 332, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The OID for the extension with shortname 'ppRegCertExt'.");
        ppPrivCertExtVar = RT.var("puppetlabs.puppetserver.certificate-authority", "ppPrivCertExt");
        ppPrivCertExtMeta = (AFn) RT.map(RT.keyword(null, "line"), 336, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The OID for the extension with shortname 'ppPrivCertExt'.");
        ppAuthCertExtVar = RT.var("puppetlabs.puppetserver.certificate-authority", "ppAuthCertExt");
        ppAuthCertExtMeta = (AFn) RT.map(RT.keyword(null, "line"), 340, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The OID for the extension with shortname 'ppAuthCertExt'.");
        // Var for subject-alt-names-oid.
        subjectAltNamesOidVar = RT.var("puppetlabs.puppetserver.certificate-authority", "subject-alt-names-oid");
        subjectAltNamesOidMeta = (AFn) RT.map(RT.keyword(null, "line"), 344, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for cli-auth-oid.
        cliAuthOidVar = RT.var("puppetlabs.puppetserver.certificate-authority", "cli-auth-oid");
        cliAuthOidMeta = (AFn) RT.map(RT.keyword(null, "line"), 349, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for puppet-short-names.
        puppetShortNamesVar = RT.var("puppetlabs.puppetserver.certificate-authority", "puppet-short-names");
        puppetShortNamesMeta = (AFn) RT.map(RT.keyword(null, "line"), 352, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "A mapping of Puppet extension short names to their OIDs. These appear in\n  csr_attributes.yaml.");
        // Keys of puppet-short-names, spelled with underscores as they appear in the map.
        kwPpRegion = RT.keyword(null, "pp_region");
        kwPpApptier = RT.keyword(null, "pp_apptier");
        kwPpDepartment = RT.keyword(null, "pp_department");
        kwPpProduct = RT.keyword(null, "pp_product");
        kwPpEmployee = RT.keyword(null, "pp_employee");
        kwPpCostCenter = RT.keyword(null, "pp_cost_center");
        kwPpRole = RT.keyword(null, "pp_role");
        kwPpApplication = RT.keyword(null, "pp_application");
        kwPpSoftwareVersion = RT.keyword(null, "pp_software_version");
        kwPpCloudplatform = RT.keyword(null, "pp_cloudplatform");
        kwPpService = RT.keyword(null, "pp_service");
        kwPpOwner = RT.keyword(null, "pp_owner");
        kwPpHostname = RT.keyword(null, "pp_hostname");
        kwPpUuid = RT.keyword(null, "pp_uuid");
        kwPpSecuritypolicy = RT.keyword(null, "pp_securitypolicy");
        kwPpCliAuth = RT.keyword(null, "pp_cli_auth");
        kwPpAuthRole = RT.keyword(null, "pp_auth_role");
        kwPpAuthorization = RT.keyword(null, "pp_authorization");
        kwPpCreatedBy = RT.keyword(null, "pp_created_by");
        kwPpNetwork = RT.keyword(null, "pp_network");
        kwPpPresharedKey = RT.keyword(null, "pp_preshared_key");
        kwPpProject = RT.keyword(null, "pp_project");
        kwPpDatacenter = RT.keyword(null, "pp_datacenter");
        kwPpProvisioner = RT.keyword(null, "pp_provisioner");
        kwPpCluster = RT.keyword(null, "pp_cluster");
        kwPpEnvironment = RT.keyword(null, "pp_environment");
        kwPpImageName = RT.keyword(null, "pp_image_name");
        kwPpInstanceId = RT.keyword(null, "pp_instance_id");
        kwPpZone = RT.keyword(null, "pp_zone");
        // Var for the auto-renew attribute OID.
        ppAuthAutoRenewAttributeVar = RT.var("puppetlabs.puppetserver.certificate-authority", "pp_auth_auto_renew-attribute");
        ppAuthAutoRenewAttributeMeta = (AFn) RT.map(RT.keyword(null, "line"), 386, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for netscape-comment-value.
        netscapeCommentValueVar = RT.var("puppetlabs.puppetserver.certificate-authority", "netscape-comment-value");
        netscapeCommentValueMeta = (AFn) RT.map(RT.keyword(null, "line"), 389, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Standard value applied to the Netscape Comment extension for certificates");
        // Var for max-ca-ttl.
        maxCaTtlVar = RT.var("puppetlabs.puppetserver.certificate-authority", "max-ca-ttl");
        maxCaTtlMeta = (AFn) RT.map(RT.keyword(null, "line"), 393, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "The longest valid duration for CA certs, in seconds. 50 standard years.");
        // 1576800000 = 50 × 31536000, the seconds in fifty 365-day years.
        maxCaTtlValue = 1576800000L;
        // Var for private-key-perms.
        privateKeyPermsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "private-key-perms");
        privateKeyPermsMeta = (AFn) RT.map(RT.keyword(null, "line"), 400, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Posix permissions for all private keys on disk.");
        // Var for public-key-perms.
        publicKeyPermsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "public-key-perms");
        publicKeyPermsMeta = (AFn) RT.map(RT.keyword(null, "line"), 404, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Posix permissions for all public keys on disk.");
        // Var for private-key-dir-perms.
        privateKeyDirPermsVar = RT.var("puppetlabs.puppetserver.certificate-authority", "private-key-dir-perms");
        privateKeyDirPermsMeta = (AFn) RT.map(RT.keyword(null, "line"), 408, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Posix permissions for the private key directory on disk.");
        // Var for path-to-cert.
        pathToCertVar = RT.var("puppetlabs.puppetserver.certificate-authority", "path-to-cert");
        // Arglist with signeddir and subject.
        pathToCertMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "signeddir"),
                Symbol.intern(null, "subject"))})), RT.keyword(null, "doc"),
                "Return a path to the `subject`s certificate file under the `signeddir`.", RT.keyword(null, "line"),
                444, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for path-to-cert-request.
        pathToCertRequestVar = RT.var("puppetlabs.puppetserver.certificate-authority", "path-to-cert-request");
        // Arglist with csrdir and subject.
        pathToCertRequestMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "csrdir"),
                Symbol.intern(null, "subject"))})), RT.keyword(null, "doc"),
                "Return a path to the `subject`s certificate request file under the `csrdir`.",
                RT.keyword(null, "line"), 449, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for create-parent-directories!.
        createParentDirectoriesVar = RT.var("puppetlabs.puppetserver.certificate-authority", "create-parent-directories!");
        // The parameter vector carries its own metadata, a :pre list holding (sequential? paths)
        // tagged with line and column; this is metadata only and records the condition for
        // documentation.
        createParentDirectoriesMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{((IObj) Tuple.create(Symbol.intern(null, "paths")))
                .withMeta(RT.map(RT.keyword(null, "pre"),
                Tuple.create(((IObj) PersistentList.create(Arrays.asList(new Object[]{Symbol.intern(null, "sequential?"),
                Symbol.intern(null, "paths")})))
                .withMeta(RT.map(RT.keyword(null, "line"), 458,
                RT.keyword(null, "column"), 10)))))})), RT.keyword(null, "doc"),
                "Create all intermediate directories present in each of the file paths.\n  Throws an exception if the directory cannot be created.",
                RT.keyword(null, "line"), 454, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for input-stream->byte-array.
        inputStreamToByteArrayVar = RT.var("puppetlabs.puppetserver.certificate-authority", "input-stream->byte-array");
        // One-parameter arglist, input-stream.
        inputStreamToByteArrayMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "input-stream"))})),
                RT.keyword(null, "line"), 462, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for contains-uppercase?.
        containsUppercaseVar = RT.var("puppetlabs.puppetserver.certificate-authority", "contains-uppercase?");
        containsUppercaseMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "s"))})),
                RT.keyword(null, "doc"), "Does the given string contain any uppercase letters?",
                RT.keyword(null, "line"), 490, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for inventory-date-formatter; its metadata and clj-time's formatter var are set in
        // initConstants3.
        inventoryDateFormatterVar = RT.var("puppetlabs.puppetserver.certificate-authority", "inventory-date-formatter");
    }

    /**
     * Last slice: formatter, CA-dir and key helpers, name patterns, activity reporting, migration
     * checks and the CA alias list.
     */
    public static void initConstants3() {
        inventoryDateFormatterMeta = (AFn) RT.map(RT.keyword(null, "line"), 602, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // clj-time.format/formatter var, invoked once in load() to build the shared formatter.
        formatterVar = RT.var("clj-time.format", "formatter");
        // Var for symlink-cadir.
        symlinkCadirVar = RT.var("puppetlabs.puppetserver.certificate-authority", "symlink-cadir");
        symlinkCadirMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cadir"))})),
                RT.keyword(null, "doc"),
                "Symlinks the new cadir that ends in 'puppetserver/ca' to the old cadir\n  of 'puppet/ssl/ca' for backwards compatibility. Will delete the old cadir\n  if it exists. Does nothing if set to a custom value.",
                RT.keyword(null, "line"), 677, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for cert->ski-hex.
        certToSkiHexVar = RT.var("puppetlabs.puppetserver.certificate-authority", "cert->ski-hex");
        certToSkiHexMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cert"))})),
                RT.keyword(null, "doc"),
                "Extracts the Subject Key Identifier from `cert` (an X509Certificate) and\n   returns it as a lowercase hex string (e.g. \"a1b2c3d4...\").\n\n   Parameters:\n     cert - an X509Certificate with a SubjectKeyIdentifier extension\n\n   Returns a lowercase hex string encoding of the SKI bytes.\n\n   Throws IllegalArgumentException if the certificate has no Subject Key\n   Identifier extension.",
                RT.keyword(null, "line"), 703, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for cert->aki-hex.
        certToAkiHexVar = RT.var("puppetlabs.puppetserver.certificate-authority", "cert->aki-hex");
        certToAkiHexMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "cert"))})),
                RT.keyword(null, "doc"),
                "Extracts the Authority Key Identifier from `cert` (an X509Certificate) and\n   returns it as a lowercase hex string (e.g. \"a1b2c3d4...\"), or nil when the\n   certificate has no Authority Key Identifier extension (e.g. self-signed roots).\n\n   Parameters:\n     cert - an X509Certificate\n\n   Returns a lowercase hex string of the key identifier bytes, or nil.",
                RT.keyword(null, "line"), 721, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for key-valid-for-cert?.
        keyValidForCertVar = RT.var("puppetlabs.puppetserver.certificate-authority", "key-valid-for-cert?");
        // Each parameter symbol carries :tag metadata (PrivateKey, PublicKey), which serves as a
        // type hint on that argument.
        keyValidForCertMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "private-key")
                .withMeta(RT.map(RT.keyword(null, "tag"), Symbol.intern(null, "PrivateKey"))),
                Symbol.intern(null, "cert-public-key")
                .withMeta(RT.map(RT.keyword(null, "tag"), Symbol.intern(null, "PublicKey"))))})),
                RT.keyword(null, "doc"),
                "Returns true when `private-key` corresponds to `cert-public-key` by signing a\n   fixed test vector and verifying with the public key.  Returns false on any\n   exception, including algorithm mismatches or a wrong key.\n\n   Parameters:\n     private-key     - java.security.PrivateKey (RSA or EC)\n     cert-public-key - java.security.PublicKey from the entity certificate\n\n   Returns boolean.",
                RT.keyword(null, "line"), 735, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for make-signer-fn.
        makeSignerFnVar = RT.var("puppetlabs.puppetserver.certificate-authority", "make-signer-fn");
        // :private true keeps the var from being referred to by its plain name from other
        // namespaces.
        makeSignerFnMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "storage"))})),
                RT.keyword(null, "doc"),
                "Returns a signing callback for use with sign-certificate-with-signer.\n   Delegates all signing to the storage backend so the CA core never holds\n   a PrivateKey object.\n\n   Parameters:\n     storage - a CaStorageService implementation\n\n   Returns a function (fn [^bytes data ^String algorithm] -> ^bytes signature)\n   that signs `data` using the signer entity's key.",
                RT.keyword(null, "line"), 764, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for pattern-match-dot.
        patternMatchDotVar = RT.var("puppetlabs.puppetserver.certificate-authority", "pattern-match-dot");
        patternMatchDotMeta = (AFn) RT.map(RT.keyword(null, "line"), 877, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Escaped dot, so it matches only a literal '.', not any character.
        patternDot = Pattern.compile("\\.");
        // Var for the starts-with pattern.
        patternStartsWithVar = RT.var("puppetlabs.puppetserver.certificate-authority",
                "pattern-starts-with-alphanumeric-or-underscore");
        patternStartsWithMeta = (AFn) RT.map(RT.keyword(null, "line"), 878, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Only the first character is tested; for example "_host" and "9host" match while "-host"
        // and ".host" do not, and an empty string fails.
        patternStartsWith = Pattern.compile("^[\\p{Alnum}_].*");
        // Var for the alphanumeric-with-symbols pattern.
        patternMatchesAlnumVar = RT.var("puppetlabs.puppetserver.certificate-authority",
                "pattern-matches-alphanumeric-with-symbols-string");
        patternMatchesAlnumMeta = (AFn) RT.map(RT.keyword(null, "line"), 879, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // \p{Alnum} is ASCII-only in Java by default. For example "web-01" and "a_b" match, "web-"
        // fails because the last character must be a letter, digit or underscore, and an empty
        // string fails because that last character is required.
        patternMatchesAlnum = Pattern.compile("^[\\p{Alnum}\\-_]*[\\p{Alnum}_]\\z");
        // Var for report-cert-event.
        reportCertEventVar = RT.var("puppetlabs.puppetserver.certificate-authority", "report-cert-event");
        // Six-parameter arglist: report-activity, message, subject, certnames, ip-address and
        // activity-type.
        reportCertEventMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "report-activity"),
                Symbol.intern(null, "message"), Symbol.intern(null, "subject"), Symbol.intern(null, "certnames"),
                Symbol.intern(null, "ip-address"), Symbol.intern(null, "activity-type"))})), RT.keyword(null, "doc"),
                "Fire a certificate lifecycle activity event via `report-activity`.\n\n  Parameters:\n    report-activity - 1-arity fn that accepts an ActivityReportingService\n                      payload (typically the closure assembled by the CA\n                      service's `init`). The closure already swallows\n                      service-side exceptions, so this function does not\n                      add additional error handling.\n    message         - human-readable i18n message used as the activity\n                      record's :events[].:message and as the INFO-level\n                      log line. Build with `i18n/trsn` at the call site.\n    subject         - identity string for the operator who triggered the\n                      event (RBAC login, auth name, or \"CA\" for\n                      events without an authenticated HTTP context).\n    certnames       - sequence of cert subject CNs the event applies to;\n                      each becomes an {:type \"node\" :id ... :name ...}\n                      object in the activity record.\n    ip-address      - client IP from the Ring request, or nil.\n    activity-type   - verb string identifying the operation (e.g.\n                      \"signed\", \"revoked\"); combined with a fixed\n                      suffix to produce the :events[].:type and\n                      :events[].:description fields.\n\n  Security invariant:\n    This function does NOT sanitize or redact its inputs. Callers MUST\n    NOT pass private key PEM, passphrases, or any other secret material;\n    activity records are persisted by RBAC and may be visible to other\n    operators.\n\n  Returns nil. Logs `message` at INFO level and forwards a\n  `{:commit <activity record>}` payload to `report-activity`.",
                RT.keyword(null, "line"), 1420, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for extract-signee, marked private.
        extractSigneeVar = RT.var("puppetlabs.puppetserver.certificate-authority", "extract-signee");
        extractSigneeMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "request"))})),
                RT.keyword(null, "doc"),
                "Extract the signee identity from a Ring request. Prefers the RBAC subject\n  login, then the trapperkeeper-authorization name, falling back to \"CA\"\n  for events fired outside an authenticated HTTP context.",
                RT.keyword(null, "line"), 1468, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for generate-cert-message-from-request.
        generateCertMessageVar = RT.var("puppetlabs.puppetserver.certificate-authority", "generate-cert-message-from-request");
        generateCertMessageMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "request"),
                Symbol.intern(null, "subjects"), Symbol.intern(null, "activity-type"))})), RT.keyword(null, "doc"),
                "Extract params from request and create successful cert signing message.\n  Returns [message signee subjects ip-address].",
                RT.keyword(null, "line"), 1477, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for create-report-activity-fn; its metadata has no :doc entry.
        createReportActivityFnVar = RT.var("puppetlabs.puppetserver.certificate-authority", "create-report-activity-fn");
        createReportActivityFnMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "report-activity"),
                Symbol.intern(null, "request"))})), RT.keyword(null, "line"), 1490, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for report-ca-event.
        reportCaEventVar = RT.var("puppetlabs.puppetserver.certificate-authority", "report-ca-event");
        reportCaEventMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "report-activity"),
                Symbol.intern(null, "request"), Symbol.intern(null, "event-type"), Symbol.intern(null, "description"),
                Symbol.intern(null, "objects"))})), RT.keyword(null, "doc"),
                "Fire a generic CA lifecycle activity event via `report-activity`.\n\n  Parameters:\n    report-activity - 1-arity fn that accepts an ActivityReportingService\n                      payload (typically the closure assembled by the CA\n                      service's `init`). The closure already swallows\n                      service-side exceptions, so this function does not\n                      add additional error handling.\n    request         - Ring request map for HTTP-driven events; nil when the\n                      event originates outside any HTTP context\n                      (e.g., CA initialization at boot).\n    event-type      - short event identifier string written to the\n                      activity record's :events[].:type field\n                      (e.g. \"ca-key-imported\", \"ca-crl-updated\").\n    description     - human-readable description used both as the activity\n                      record's :events[].:description / :events[].:message\n                      and as the INFO-level log line.\n    objects         - sequence of `{:type :id :name}` maps describing the\n                      resources the event applies to. Each map's :type\n                      categorises the resource (e.g. \"ca-key\",\n                      \"ca-entity\", \"autosign-rule\", \"ca-crl\"); :id and\n                      :name are non-secret identifiers (SKI hex string,\n                      certname, alias, scope name, rule literal).\n\n  Security invariant:\n    This function does NOT sanitize or redact its inputs \u2014 `description`\n    and every map in `objects` are forwarded to the activity service\n    verbatim. Callers MUST NOT pass private key PEM, passphrase strings,\n    or any other secret material; activity records are persisted by RBAC\n    and may be visible to other operators. The no-secret invariant is\n    enforced at every call site, not by this helper.\n\n  Returns nil. Logs `description` at INFO level and forwards a\n  `{:commit <activity record>}` payload to `report-activity`.",
                RT.keyword(null, "line"), 1496, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for create-ca-activity-fn.
        createCaActivityFnVar = RT.var("puppetlabs.puppetserver.certificate-authority", "create-ca-activity-fn");
        createCaActivityFnMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "report-activity"),
                Symbol.intern(null, "request"))})), RT.keyword(null, "doc"),
                "Returns a 3-arity fn `(event-type description objects)` that fires a CA\n  lifecycle activity report tied to `request`. Useful for handlers that\n  need to fire one or more events while reusing a single closure over\n  the request context.\n\n  Both arguments mirror those passed to `create-report-activity-fn`:\n    report-activity - the activity-reporting closure from the CA service\n    request         - Ring request map providing signee + IP context",
                RT.keyword(null, "line"), 1548, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for get-csr-or-throw, marked private.
        getCsrOrThrowVar = RT.var("puppetlabs.puppetserver.certificate-authority", "get-csr-or-throw");
        getCsrOrThrowMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "storage"),
                Symbol.intern(null, "subject"))})), RT.keyword(null, "doc"),
                "Return the PEM string for the subject's CSR, or throw FileNotFoundException\n  if no CSR exists. An IllegalArgumentException from storage (e.g. unsafe\n  certname) is also converted to FileNotFoundException to satisfy the contract.",
                RT.keyword(null, "line"), 1571, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for maybe-warn-pending-csr-limit!.
        maybeWarnPendingCsrLimitVar = RT.var("puppetlabs.puppetserver.certificate-authority", "maybe-warn-pending-csr-limit!");
        // Arglist with pending-csr-warn-state and max.
        maybeWarnPendingCsrLimitMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null,
                "pending-csr-warn-state"), Symbol.intern(null, "max"))})), RT.keyword(null, "doc"),
                "Logs a throttled WARN when the pending-CSR cap has been reached.\n   Never logs the rejected subject \u2014 see PE-44719/PE-44721.\n\n   Uses `swap-vals!` (rather than comparing `now` against the swapped-in\n   value by equality) to detect whether *this* call actually performed the\n   update \u2014 two calls landing in the same millisecond would otherwise both\n   satisfy an equality check against `now`, bypassing the throttle.",
                RT.keyword(null, "line"), 1801, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for migration-sentinel-filename.
        migrationSentinelFilenameVar = RT.var("puppetlabs.puppetserver.certificate-authority", "migration-sentinel-filename");
        migrationSentinelFilenameMeta = (AFn) RT.map(RT.keyword(null, "line"), 2079, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Filename of the migration sentinel written by puppetserver-ca-cli-private's\n   `storage --cleanup-fs` (PE-45426), matching its own\n   MIGRATION_SENTINEL_FILENAME constant. Written to confdir rather than\n   cadir because --cleanup-fs removes cadir entirely -- confdir is a stable\n   location that survives the cleanup, unlike the cadir evidence the guard\n   below originally relied on alone (PE-45425).");
        // Var for cadir-contains-ca-material?, marked private.
        cadirContainsCaMaterialVar = RT.var("puppetlabs.puppetserver.certificate-authority", "cadir-contains-ca-material?");
        // The arglist records a map-destructuring parameter, {:keys [cacert cakey]}.
        cadirContainsCaMaterialMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(RT.keyword(null, "keys"),
                Tuple.create(Symbol.intern(null, "cacert"), Symbol.intern(null, "cakey"))))})), RT.keyword(null, "doc"),
                "True if CA cert or key material exists at the filesystem paths recorded in\n   `settings`. Used only by the database-empty-with-populated-cadir init\n   guard below \u2014 the filesystem backend never needs this since its own\n   ca-init-state already reads these same paths directly.",
                RT.keyword(null, "line"), 2088, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for migration-sentinel-path, marked private.
        migrationSentinelPathVar = RT.var("puppetlabs.puppetserver.certificate-authority", "migration-sentinel-path");
        migrationSentinelPathMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "confdir"))})),
                RT.keyword(null, "doc"),
                "Full path to the migration sentinel (PE-45426) under confdir, or nil if\n   confdir is nil or blank. Centralized so the path the guard checks and the\n   path reported as evidence in database-empty-with-cadir-error can't drift\n   apart from each other.",
                RT.keyword(null, "line"), 2097, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for migration-sentinel-present?, marked private.
        migrationSentinelPresentVar = RT.var("puppetlabs.puppetserver.certificate-authority", "migration-sentinel-present?");
        // The arglist destructures only confdir from its map argument.
        migrationSentinelPresentMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(RT.keyword(null, "keys"),
                Tuple.create(Symbol.intern(null, "confdir"))))})), RT.keyword(null, "doc"),
                "True if the migration sentinel (PE-45426) exists in confdir. A node whose\n   operator ran `puppetserver ca storage --cleanup-fs` after migrating to the\n   database backend has this sentinel but no cadir material at all, since\n   --cleanup-fs archives and removes cadir -- so this is checked as an\n   alternative to, not instead of, cadir-contains-ca-material?.",
                RT.keyword(null, "line"), 2106, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for prior-ca-evidence?, marked private; it takes the whole settings map.
        priorCaEvidenceVar = RT.var("puppetlabs.puppetserver.certificate-authority", "prior-ca-evidence?");
        priorCaEvidenceMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "settings"))})),
                RT.keyword(null, "doc"),
                "True if either the cadir or the migration sentinel shows evidence that\n   this node has served a CA before. See cadir-contains-ca-material? (PE-45425)\n   and migration-sentinel-present? (PE-45426) for the two independent sources\n   of evidence -- a node that ran --cleanup-fs has only the latter.",
                RT.keyword(null, "line"), 2116, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for invoke-crl-callbacks!, marked private.
        invokeCrlCallbacksVar = RT.var("puppetlabs.puppetserver.certificate-authority", "invoke-crl-callbacks!");
        invokeCrlCallbacksMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "callbacks-atom"),
                Symbol.intern(null, "crl-name"), Symbol.intern(null, "metadata"))})), RT.keyword(null, "doc"),
                "Invokes each registered callback with metadata. Logs and swallows individual\n  callback exceptions so other callbacks still run.\n\n  callbacks-atom is deref'd here (not at the call site) so that callbacks\n  registered after the atom was constructed \u2014 as on-crl-change does \u2014 are\n  still picked up. The outer 3-arity guard in fire-crl-callbacks! is a\n  disk-read optimisation only, not the authoritative empty check.",
                RT.keyword(null, "line"), 2460, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for csr-validation-failure?.
        csrValidationFailureVar = RT.var("puppetlabs.puppetserver.certificate-authority", "csr-validation-failure?");
        csrValidationFailureMeta = (AFn) RT.map(RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "x"))})),
                RT.keyword(null, "doc"),
                "Does the given object represent a CSR validation failure?\n  (thrown from one of the CSR validate-* function, using slingshot)",
                RT.keyword(null, "line"), 3037, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj");
        // Var for known-ca-aliases, marked private.
        knownCaAliasesVar = RT.var("puppetlabs.puppetserver.certificate-authority", "known-ca-aliases");
        knownCaAliasesMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), 3124,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "puppetlabs/puppetserver/certificate_authority.clj", RT.keyword(null, "doc"),
                "Canonical aliases probed when building the SKI\u2192alias reverse map for the key\n   inventory endpoint. Aliases outside this set are invisible to the listing but\n   are still functional for resolution via resolve-alias.");
        // Two-element vector ["signer" "root"] that becomes known-ca-aliases' root.
        signerRootTuple = (AFn) Tuple.create("signer", "root");
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of type erasure, so no cast happens at runtime and
        // the original throwable, checked or not, leaves unchanged; the method never returns
        // normally.
        throw (T) thrown;
    }
}
