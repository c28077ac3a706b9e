/*
 * Holds the parsed object graph of one Xcode project.pbxproj file and writes it back to disk. load
 * reads the text, PbxReader fills a fresh map of objects keyed by PbxId, and finishLoading then
 * resolves the base directory and drops build files that point at nothing. Edits go through the
 * package-private addObject and removeObjects methods, which patch the lazily built indexes in
 * place. Every collection is wrapped with one shared RWA checker, which gates reads and writes and
 * records whether anything changed. The reference index and the build-file index each have their
 * own lock, and resetReferencesCache discards both so that they are rebuilt on demand. Saving runs
 * in two phases: the text is built inside a read action and written inside a write action.
 */
package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.RWAList;
import com.jetbrains.cidr.xcode.RWAMap;
import com.jetbrains.cidr.xcode.RWASet;
import com.jetbrains.cidr.xcode.RWASupport;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.pbxproj.PbxReader;
import com.jetbrains.cidr.xcode.pbxproj.PbxWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Implements XCContainer and XCLoadable so it can be loaded as a container. UserDataHolderEx is
 * implemented by delegating to a private holder declared at the end of the class.
 */
public final class PBXProjectFile implements XCContainer, XCLoadable, UserDataHolderEx {
  public static final String PROJECT_FILE = "project.pbxproj";
  /**
   * The third argument of StringUtil.compare makes the ordering ignore case, so "app" and "App"
   * compare as equal.
   */
  public static final Comparator<PBXProjectFile> COMPARATOR = (o1, o2) -> StringUtil.compare(o1.getName(), o2.getName(), true);

  private final @NotNull Project myProject;
  private final @NotNull VirtualFile myProjectRoot;
  private final @NotNull VirtualFile myPBXProjFile;

  /**
   * Both versions start at the lowest values that checkCompatibility accepts, and parsing
   * overwrites them. They are volatile so that readers on other threads see the latest parsed
   * values.
   */
  private volatile int myArchiveVersion = 1;
  private volatile int myObjectVersion = 45;

  /**
   * Has no value until finishLoading has run resolveBaseDir, so getBaseDir and getContainerBaseDir
   * depend on a completed load.
   */
  private @NotNull VirtualFile myBaseDir;
  /**
   * Set only through setProjectObject while parsing. It is null before the first parse, and load
   * relies on that to tell a first load from a reload.
   */
  private volatile PBXProject myProjectObject;
  /**
   * Objects are kept in insertion order and keyed by id. All access goes through myRWAChecker.
   */
  private final RWAMap<PbxId, PBXObject> myObjects;
  private final PBXUserFile myUserFile;

  /**
   * Shared by the object map, both caches and every list they hold. It enforces read and write
   * access, tracks modification and supports lock().
   */
  private final @NotNull RWAChecker myRWAChecker = new RWAChecker();
  private final @NotNull BuildSettingsProvider myBuildSettingsProvider;

  /**
   * Wherever both locks are held, myCacheLock is taken first and myBuildFilesCacheLock second (see
   * doRemoveObject and resetReferencesCache). Keeping that order prevents the two threads from
   * waiting on each other.
   */
  private final Object myCacheLock = new Object();
  /**
   * resetReferencesCache replaces this object wholesale. The field is volatile so that lock-free
   * readers pick up the new instance.
   */
  private volatile @NotNull ReferencesCache myCache = new ReferencesCache();

  private final Object myBuildFilesCacheLock = new Object();
  private volatile @NotNull BuildFilesCache myBuildFilesCache = new BuildFilesCache();

  /**
   * Bumped when the root project object changes and when a target is added or removed, which
   * forces myTargetsCache to recompute.
   */
  private final @NotNull MyCacheModificationTracker myTargetCacheTracker = new MyCacheModificationTracker();
  private final @NotNull CachedValue<List<PBXTarget>> myTargetsCache;

  /**
   * A seed for deterministic ids. It is used only in unit-test mode and is advanced by
   * generateNextId.
   */
  private volatile @Nullable PbxId myCurrentIdInTests;
  /**
   * When non-null, getName returns this value instead of a name derived from the .xcodeproj
   * directory.
   */
  private final @Nullable String myPredefinedProjectNameInTests;

  public PBXProjectFile(@NotNull Project project, @NotNull VirtualFile projectRoot, @NotNull VirtualFile pbxprojFile) {
    this(project, projectRoot, pbxprojFile, null, null);
  }

  /**
   * Fields are assigned in an order that matters: myRWAChecker is a field initializer, so it
   * already exists when createRWAObjectsMap runs here.
   */
  public PBXProjectFile(@NotNull Project project, @NotNull VirtualFile projectRoot, @NotNull VirtualFile pbxprojFile,
                        @Nullable PbxId initialId, @Nullable String projectName) {
    myProject = project;
    myProjectRoot = projectRoot;
    myPBXProjFile = pbxprojFile;
    myObjects = createRWAObjectsMap();
    myUserFile = new PBXUserFile(this);
    // A resolver tied to this project file that reports no target, build configuration, SDK or
    // architectures, and declares SDK and architecture as overridden.
    // getDirectlyLinkedProjectFilesWithPaths uses it when resolving linked project references.
    myBuildSettingsProvider = new CachingBuildSettingsResolver(project) {
      @Override
      protected @NotNull PBXProjectFile getProjectFile() {
        return PBXProjectFile.this;
      }

      @Override
      protected PBXTarget getTarget() { return null; }

      @Override
      protected XCBuildConfiguration getBuildConfiguration() { return null; }

      @Override
      protected AppleSdk getSdk() { return null; }

      @Override
      protected @Nullable Set<ArchitectureValue> getArchitectures() { return null; }

      @Override
      protected boolean areSdkAndArchitectureOverridden() { return true; }
    };
    myCurrentIdInTests = initialId;
    myPredefinedProjectNameInTests = projectName;

    // The target list is recomputed from the root object whenever the local tracker or any of the
    // four workspace trackers reports a change.
    XcodeProjectTrackers trackers = XcodeProjectTrackers.getInstance(myProject);
    myTargetsCache = new CachedValueImpl<>(
      () -> new CachedValueProvider.Result<>(getProjectObject().getTargets(),
                                             myTargetCacheTracker, trackers.getProjectsTracker(), trackers.getBuildSettingsTracker(),
                                             trackers.getWorkspaceStateTracker(), trackers.getTargetsTracker()));
  }

  /**
   * Each call returns a new map that shares this file's checker.
   */
  @NotNull
  RWAMap<PbxId, PBXObject> createRWAObjectsMap() {
    return new RWAMap<>(createObjectsMap(), myRWAChecker);
  }

  /**
   * A LinkedHashMap, so iterating the objects follows the order in which they were inserted.
   */
  public static @NotNull LinkedHashMap<PbxId, PBXObject> createObjectsMap() {
    return new LinkedHashMap<>();
  }

  @NotNull
  RWASupport.Checker getRWAChecker() {
    return myRWAChecker;
  }

  /**
   * Builds the URL from the "x-xcodeproj:" prefix and the absolute path of the pbxproj file.
   */
  @NonNls
  public String getXCodeURL() {
    return "x-xcodeproj:" + myPBXProjFile.getPath();
  }

  @Override
  public void load(@NotNull ProjectFilesChanges changes) throws IOException {
    // Captured before parsing, because parsing replaces the project object.
    boolean projectWasNull = myProjectObject == null;
    CharSequence text = loadFile(myPBXProjFile);
    List<Object> oldBuildSettings = Collections.emptyList();
    // If build settings are already known to have changed, both snapshots are skipped.
    boolean checkSettings = !projectWasNull && !changes.areBuildSettingsChanged();

    // The snapshot has to be taken before parsePbxProjectContext clears the old objects.
    if (checkSettings) oldBuildSettings = collectBuildSettingsValues();
    parsePbxProjectContext(text);
    myUserFile.load();
    finishLoading();
    // Reports a change when the two snapshots differ. For example, a changed value in any one
    // configuration's declared settings makes the per-id maps unequal.
    if (checkSettings) changes.addBuildSettingsChange(!oldBuildSettings.equals(collectBuildSettingsValues()));
  }

  /**
   * Reads all bytes and decodes them with the platform's text loader, which picks the file's
   * charset. An invalid file, a directory or an empty result each raise IOException instead of
   * returning text.
   */
  public static @NotNull CharSequence loadFile(VirtualFile pbxProjFile) throws IOException {
    if (!pbxProjFile.isValid() || pbxProjFile.isDirectory()) throw new IOException("File not found: " + pbxProjFile);
    CharSequence chars;
    try (InputStream stream = pbxProjFile.getInputStream()) {
      chars = LoadTextUtil.getTextByBinaryPresentation(stream.readAllBytes(), pbxProjFile);
    }
    if (chars.isEmpty()) throw new IOException("Project file is empty: " + pbxProjFile);
    return chars;
  }

  @Override
  public void checkCompatibility() throws IncompatibleVersionException {
    String compatibilityVersion = getProjectObject().getString("compatibilityVersion", "unknown");
    if (myArchiveVersion != 1 || myObjectVersion < 45) {
      throw new IncompatibleVersionException("Unsupported project format: '"
                                                   + compatibilityVersion
                                                   + "' (archiveVersion = "
                                                   + myArchiveVersion
                                                   + ", objectVersion = "
                                                   + myObjectVersion
                                                   + ").\nOnly 'Xcode 3.2' or newer format is supported. Please convert it with Xcode.");
    }
  }

  @NotNull
  private List<Object> collectBuildSettingsValues() {
    Collection<XCBuildConfiguration> buildConfigs = getObjects(XCBuildConfiguration.class);
    Map<PbxId, List<Dictionary>> configsMap = new HashMap<>(buildConfigs.size());
    for (XCBuildConfiguration config : buildConfigs) {
      configsMap.put(config.getId(), Arrays.asList(config.getDeclaredBuildSettingValues(),
                                                   config.getXCConfigBuildSettingValuesProvider().getDeclaredBuildSettingValues()));
    }
    return Arrays.asList(getProjectObject().getUserBuildSettings(), configsMap);
  }

  @TestOnly
  public void parseInTests(@NotNull CharSequence text) throws IOException {
    parsePbxProjectContext(text);
    finishLoading();
  }

  /**
   * The text is parsed into a new map, and myObjects is replaced only after both version numbers
   * have parsed.
   */
  private void parsePbxProjectContext(@NotNull CharSequence text) throws IOException {
    LinkedHashMap<PbxId, PBXObject> objects = createObjectsMap();
    PBXDictionary dictionary = PbxReader.readFile(false, text, this, objects);

    try {
      // Both versions are read as strings. A non-numeric value turns into an InvalidSpecException
      // instead of a NumberFormatException.
      setArchiveVersion(Integer.parseInt(dictionary.getAttribute("archiveVersion", String.class)));
      setObjectVersion(Integer.parseInt(dictionary.getAttribute("objectVersion", String.class)));
    }
    catch (NumberFormatException e) {
      throw new InvalidSpecException(e);
    }
    // Clearing and refilling keeps the same RWAMap instance, so the field can stay final.
    myObjects.clear();
    myObjects.putAll(objects);
    // The old indexes describe the objects that were just removed, so they are dropped and rebuilt
    // lazily.
    resetReferencesCache();
    // rootObject must resolve to a PBXProject. setProjectObject also invalidates the cached target
    // list.
    setProjectObject(dictionary.resolveNotNullAttribute("rootObject", PBXProject.class));
  }

  /**
   * The steps run in order. The base directory needs the project object, and the modified flag is
   * reset only after the dangling build files are removed, so a fresh load is not reported as
   * modified.
   */
  void finishLoading() {
    myBaseDir = resolveBaseDir();
    removeDanglingBuildFiles();
    myRWAChecker.resetModified();
    myUserFile.finishLoading();
  }

  /**
   * A build file counts as dangling when it has no file reference id, unless its product reference
   * resolves to a Swift package product dependency. Removing them also clears references to them
   * in the remaining objects.
   */
  private void removeDanglingBuildFiles() {
    List<PBXBuildFile> dangling = new ArrayList<>();
    for (PBXBuildFile each : getObjects(PBXBuildFile.class)) {
      if (each.getFileRefId() == null && !isXCSwiftPackageProductDependency(each)) dangling.add(each);
    }
    removeObjects(dangling);
  }

  private boolean isXCSwiftPackageProductDependency(@NotNull PBXBuildFile buildFile) {
    PbxId productRefId = buildFile.getProductRefId();
    return productRefId != null && findById(productRefId) instanceof XCSwiftPackageProductDependency;
  }

  @Override
  public void lock() {
    myRWAChecker.lock();
    myUserFile.lock();
  }

  /**
   * A relative projectDirPath is resolved against the project root. For example, root /work/App
   * with "Sources" gives /work/App/Sources. An empty or blank value, or a directory that cannot be
   * found after a refresh, falls back to the project root.
   */
  private @NotNull VirtualFile resolveBaseDir() {
    String projectDirPath = myProjectObject.getString("projectDirPath");
    if (projectDirPath != null && !StringUtil.isEmptyOrSpaces(projectDirPath)) {
      if (!FileUtil.isAbsolute(projectDirPath)) {
        projectDirPath = new File(myProjectRoot.getPath(), projectDirPath).getPath();
      }
      VirtualFile vf = StandardFileSystems.local().refreshAndFindFileByPath(projectDirPath);
      if (vf != null) return vf;
    }
    return myProjectRoot;
  }

  public @NotNull PBXProjectFileManipulator getManipulator() {
    // Notifications are fired automatically by default.
    return getManipulator(true);
  }

  public @NotNull PBXProjectFileManipulator getManipulator(boolean fireNotificationsAutomatically) {
    return new PBXProjectFileManipulator(this, fireNotificationsAutomatically);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull BuildSettingsProvider getBuildSettingsProvider() {
    return myBuildSettingsProvider;
  }

  /**
   * Bumping the tracker makes the next getTargets call read targets from the new root object.
   */
  void setProjectObject(@NotNull PBXProject projectObject) {
    myProjectObject = projectObject;
    myTargetCacheTracker.incModificationCount();
  }

  /**
   * While disabled, the tracker changes on every read, so the target list is recomputed on every
   * access. The extra bump makes the switch take effect at once in either direction.
   */
  void setTargetCacheDisabled(boolean disabled) {
    myTargetCacheTracker.setDisabled(disabled);
    myTargetCacheTracker.incModificationCount();
  }

  public @NotNull PBXProject getProjectObject() {
    return myProjectObject;
  }

  public int getArchiveVersion() {
    return myArchiveVersion;
  }

  void setArchiveVersion(int archiveVersion) {
    myArchiveVersion = archiveVersion;
  }

  public int getObjectVersion() {
    return myObjectVersion;
  }

  void setObjectVersion(int objectVersion) {
    myObjectVersion = objectVersion;
  }

  public @NotNull @NlsSafe String getName() {
    // Strips the extension from the directory that contains the pbxproj file. For example,
    // "App.xcodeproj" gives "App".
    return myPredefinedProjectNameInTests != null ? myPredefinedProjectNameInTests : getXcodeProjFile().getNameWithoutExtension();
  }

  @Override
  public @NotNull VirtualFile getLoadableRootFile() {
    return getXcodeProjFile();
  }

  @Override
  public @NotNull VirtualFile getLoadableDataFile() {
    return getPBXProjFile();
  }

  public @NotNull VirtualFile getPBXProjFile() {
    return myPBXProjFile;
  }

  public @NotNull VirtualFile getXcodeProjFile() {
    // The .xcodeproj bundle is the directory that directly contains project.pbxproj.
    return myPBXProjFile.getParent();
  }

  public @NotNull VirtualFile getBaseDir() {
    return myBaseDir;
  }

  public @NotNull String getXcodeProjFileName() {
    return getXcodeProjFile().getName();
  }

  @Override
  public @NotNull File getContainerBaseDir() {
    // Depends on myBaseDir, so finishLoading must have run first.
    return new File(getBaseDir().getPath());
  }

  @Override
  public @NotNull File getUserDataDir() {
    return XCContainer.Helper.getUserDataDir(getXcodeProjFile());
  }

  @Override
  public @NotNull File getSharedDataDir() {
    return XCContainer.Helper.getSharedDataDir(getXcodeProjFile());
  }

  public @NotNull PBXUserFile getUserFile() {
    return myUserFile;
  }

  public @NotNull PbxId generateNextId() {
    // In unit-test mode with a seed, ids come from nextUniqueId applied to the last one returned,
    // which makes them reproducible. Otherwise a fresh unique id is generated each time.
    if (myCurrentIdInTests != null && ApplicationManager.getApplication().isUnitTestMode()) {
      PbxId nextId = myCurrentIdInTests.nextUniqueId();
      myCurrentIdInTests = nextId;
      return nextId;
    }
    return PbxId.newUniqueId();
  }

  @TestOnly
  public void setCurrentIdInTests(@Nullable PbxId currentId) {
    myCurrentIdInTests = currentId;
  }

  public @NotNull Collection<PBXObject> getObjects() {
    return getObjects(null);
  }

  /**
   * With a null class this returns a read-only view that follows later changes to the map. With a
   * class it returns a filtered snapshot taken now.
   */
  public @NotNull <T extends PBXObject> Collection<T> getObjects(@Nullable Class<T> clazz) {
    if (clazz == null) return Collections.unmodifiableCollection((Collection<T>)myObjects.values());
    List<T> result = new SmartList<>();
    for (PBXObject each : myObjects.values()) {
      if (clazz.isInstance(each)) result.add((T)each);
    }
    return Collections.unmodifiableCollection(result);
  }

  /**
   * Checks only each object's top-level values for an ObjectReference with the given id. An object
   * is added once for every matching value. A null id gives an empty result.
   */
  public @NotNull <T extends PBXObject> Collection<T> getObjectsReferencing(@Nullable PbxId refId, @Nullable Class<T> clazz) {
    if (refId == null) return Collections.emptyList();
    List<T> result = new SmartList<>();
    for (T obj : getObjects(clazz)) {
      for (Object each : obj.values()) {
        if (each instanceof ObjectReference && refId.equals(((ObjectReference)each).getId())) {
          result.add(obj);
        }
      }
    }
    return Collections.unmodifiableCollection(result);
  }

  public @Nullable PBXObject findById(@Nullable PbxId id) {
    // A null id returns null without touching the map.
    return id == null ? null : myObjects.get(id);
  }

  /**
   * Assigns ids in the order set by PbxId.COMPARATOR, re-keys the map, rewrites every reference
   * through the old-to-new table, and then drops the caches, which are keyed by the old ids.
   */
  public void regenerateIds(@Nullable PbxId startId) {
    TreeSet<PbxId> allIds = new TreeSet<>(PbxId.COMPARATOR);
    Map<PbxId, PbxId> old2new = new HashMap<>();

    // The ids are copied into a sorted set first, so the loop can remove entries from and add
    // entries to myObjects without iterating the map it changes.
    allIds.addAll(myObjects.keySet());

    // The first id assigned is the successor of startId, not startId itself. A null start uses a
    // fresh random base.
    PbxId nextId = startId == null ? PbxId.newUniqueId() : startId;
    for (PbxId oldId : allIds) {
      nextId = nextId.nextUniqueId();

      PBXObject old = myObjects.remove(oldId);
      old.setId(nextId);
      myObjects.put(nextId, old);
      old2new.put(oldId, nextId);
    }
    for (PBXObject object : myObjects.values()) {
      object.convertReferences(old2new.keySet(), old2new::get);
    }
    resetReferencesCache();
  }

  void addObject(@NotNull PBXObject object, @Nullable PBXGroup parentGroup) {
    // Requires write access, and the object must not belong to any file yet, which the PbxId.NONE
    // check enforces. Once the id is assigned, the caches that are already built are patched
    // rather than discarded.
    myRWAChecker.checkWrite();
    if (object.getId() != PbxId.NONE) throw new RuntimeException("Cannot add already added object:\n" + object.getDebugString());

    PbxId id;
    // Draws ids until one is not already used in the map, so a colliding generated id is simply
    // skipped.
    do {
      id = generateNextId();
    }
    while (myObjects.containsKey(id));

    object.setId(id);
    myObjects.put(id, object);


    // The cache is patched under the lock so it cannot interleave with a lazy build of the same
    // indexes.
    synchronized (myCacheLock) {
      if (object instanceof PBXReference) {
        PBXReference ref = (PBXReference)object;
        // Linking into the parent group happens before the caches are updated, so a parent map
        // built afterwards already sees the new child.
        if (parentGroup != null) parentGroup.appendChild(ref.createReference());

        // Adding a linked project makes the memoized list out of date, so it is cleared and
        // recollected on the next request.
        if (ref.isLinkedProject()) myCache.myDirectlyLinkedProjects = null;

        // The parent map is patched only when it already exists. Otherwise it is built later from
        // the groups' children.
        if (myCache.myReferenceToParentGroupMap != null && parentGroup != null) {
          myCache.myReferenceToParentGroupMap.put(ref, parentGroup);
        }

        // The file is looked up only when there are built file indexes to update.
        VirtualFile file = null;
        if (myCache.myFileCachesBuilt) {
          file = ref.refreshAndFindFile();
        }

        if (myCache.myFileCachesBuilt) {
          addRefToCaches(ref, file,
                         myCache.myReferences,
                         myCache.myFileReferences,
                         myCache.myLocalSwiftPackageReferences,
                         myCache.myRemoteSwiftPackageReferences,
                         myCache.myAllProjectFiles,
                         myCache.myReferenceToCacheEntryMap,
                         myCache.myPathToReferencesMap,
                         myCache.myFileToReferencesMap,
                         myCache.myFileNameToFileMap,
                         myCache.myFileToAssociatedFilesMap,
                         myCache.myFileToAssociatedRootMap,
                         myCache.myFileRefTree,
                         myCache.mySynchronizedRootsTree);
        }
      }

      // Adding a target or a build configuration invalidates the lookups by name and by
      // configuration.
      resetTargetConfigCachesOnChange(object);
    }
  }

  /**
   * A target change also bumps the tracker, because the target list itself changed. A
   * configuration change clears only the two maps that depend on configurations.
   */
  private void resetTargetConfigCachesOnChange(@NotNull PBXObject object) {
    if (object instanceof PBXTarget) {
      myTargetCacheTracker.incModificationCount();
      myCache.myConfigToTargetMap = null;
      myCache.myNameToTargetMap = null;
    }
    else if (object instanceof XCBuildConfiguration) {
      myCache.myConfigToTargetMap = null;
      myCache.myNameToTargetMap = null;
    }
  }

  /**
   * Patches the build-file index for one build file newly placed in a target phase. Each of the
   * three maps is updated only if it has already been built, and otherwise it is built later from
   * the objects.
   */
  void updateBuildFile(@NotNull PBXReference ref, @NotNull PBXBuildFile buildFile, @NotNull PBXTarget target, @NotNull PBXBuildPhase phase) {
    synchronized (myBuildFilesCacheLock) {
      RWAMap<PbxId, List<PBXBuildFile>> buildFilesMap;
      Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> refToTargetMap;
      RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetMap;

      if ((buildFilesMap = myBuildFilesCache.myReferenceIdToBuildFilesMap) != null) {
        List<PBXBuildFile> buildFiles = buildFilesMap.get(ref.getId());
        // The new list is wrapped with the checker straight away, the same way as lists created by
        // the full build.
        if (buildFiles == null) buildFilesMap.put(ref.getId(), buildFiles = new RWAList<>(new SmartList<>(), myRWAChecker));
        buildFiles.add(buildFile);
      }

      if ((refToTargetMap = myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap) != null) {
        // When the reference already has targets, its entry is rebuilt by walking all targets in
        // project order. A target is kept if it was already listed or is the new one. For example,
        // with targets [A, B], a reference in B that is added to A ends up as [A, B], not [B, A].
        Pair<List<PBXTarget>, List<XCBuildConfiguration>> old = refToTargetMap.remove(ref.getId());
        if (old != null) {
          Set<PBXTarget> targets = new HashSet<>(old.first);
          for (PBXTarget eachTarget : getTargets(null)) {
            if (eachTarget != target && !targets.contains(eachTarget)) continue;
            addRefTarget(ref, eachTarget, eachTarget.getBuildConfigurations(), refToTargetMap , false);
          }
          // The rebuilt lists were created plain (rwa false) and are wrapped here.
          refToTargetMap.put(ref.getId(), toRWAPair(refToTargetMap.get(ref.getId())));
        }
        else {
          // For the first target of a reference, the lists are created already wrapped.
          addRefTarget(ref, target, target.getBuildConfigurations(), refToTargetMap, true);
        }
      }

      if ((buildFileToTargetMap = myBuildFilesCache.myBuildFileToTargetAndPhase) != null) {
        // Records the target and phase of the build file, replacing any earlier entry.
        buildFileToTargetMap.put(buildFile, Pair.create(target, phase));
      }
    }
  }

  /**
   * Removes the objects along with the build files of any removed references. It then maps every
   * reference to a removed id to null in the objects that remain.
   */
  void removeObjects(@NotNull Collection<? extends PBXObject> objects) {
    Set<PbxId> removed = new HashSet<>();
    doRemoveObjects(objects, removed);
    Function<PbxId, PbxId> idConverter = id -> null;
    for (PBXObject object : myObjects.values()) {
      object.convertReferences(removed, idConverter);
    }
  }

  private void doRemoveObjects(Collection<? extends PBXObject> objects, Set<PbxId> removed) {
    // Requires write access. All objects are removed first, and then the build files of removed
    // references are removed in one pass.
    myRWAChecker.checkWrite();
    Set<PbxId> removedRefIds = new HashSet<>();

    for (PBXObject object : objects) doRemoveObject(object.getId(), removed, removedRefIds);
    doRemoveBuildFilesForReferences(removedRefIds, removed);
  }

  private void doRemoveObject(@NotNull PbxId id, @NotNull Set<PbxId> removedIds, @NotNull Set<PbxId> removedRefIds) {
    // The id is recorded as removed even when it is not in the map, so that references to it are
    // still cleared.
    PBXObject object = removeObjectById(id, removedIds);
    if (object == null) return;

    // Takes the two locks in the standard order, cache lock first.
    synchronized (myCacheLock) {
      synchronized (myBuildFilesCacheLock) {
        // For a reference, the file indexes and the linked-projects list are updated here. Its
        // build files are handled later by doRemoveBuildFilesForReferences.
        if (object instanceof PBXReference) {
          PBXReference ref = (PBXReference)object;

          removedRefIds.add(id);

          if (ref.isLinkedProject()) myCache.myDirectlyLinkedProjects = null;
          removeRefFromCaches(ref);
        }
        else {
          // A removed build file is taken out of the build-file index only if that index exists.
          if (object instanceof PBXBuildFile && myBuildFilesCache.myBuildFileCacheBuilt) {
            RWAMap<PbxId, List<PBXBuildFile>> references = myBuildFilesCache.myReferenceIdToBuildFilesMap;
            RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> targetMap = myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;

            PBXTarget target = null;
            // The target is known only if the build file was found in a phase when the index was
            // built or patched.
            Pair<PBXTarget, PBXBuildPhase> pair = myBuildFilesCache.myBuildFileToTargetAndPhase.remove(object);
            if (pair != null) target = pair.first;

            PbxId refId = ((PBXBuildFile)object).getFileRefId();

            // Drops the build file from its reference's list, and drops the list once it is empty.
            List<PBXBuildFile> buildFiles = references.get(refId);
            if (buildFiles != null) {
              buildFiles.remove(object);
              if (buildFiles.isEmpty()) references.remove(refId);
            }
            // A build file without a file reference, such as a package product, has no entry here.
            if (target != null && refId != null) {
              // Removes this target from the reference's entry. If other targets remain, only this
              // target's configurations are removed. For example, targets [A, B] with
              // configurations [A.Debug, B.Debug] become [B] and [B.Debug].
              Pair<List<PBXTarget>, List<XCBuildConfiguration>> pairs = targetMap.get(refId);
              pairs.first.remove(target);
              if (pairs.first.isEmpty()) {
                targetMap.remove(refId);
              }
              else {
                pairs.second.removeAll(target.getBuildConfigurations());
              }
            }
          }
        }
        // Runs for every removed object that was in the map, whether or not it was a reference.
        resetTargetConfigCachesOnChange(object);
      }
    }
  }

  /**
   * Adds the id first, so the caller's set contains it even when the map had no entry.
   */
  private PBXObject removeObjectById(PbxId id, Set<PbxId> removedIds) {
    removedIds.add(id);
    return myObjects.remove(id);
  }

  /**
   * When the index is built, it finds the build files of each removed reference directly and
   * clears their map entries. Otherwise it scans all build files. Either way the removed
   * build-file ids are added to removedObjectIds so their references get cleared.
   */
  private void doRemoveBuildFilesForReferences(@NotNull Set<PbxId> removedRefIds, @NotNull Set<PbxId> removedObjectIds) {
    if (removedRefIds.isEmpty()) return;
    synchronized (myBuildFilesCacheLock) {
      RWAMap<PbxId, List<PBXBuildFile>> references = myBuildFilesCache.myReferenceIdToBuildFilesMap;

      if (references != null) {
        RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> targetMap = myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;
        RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetMap = myBuildFilesCache.myBuildFileToTargetAndPhase;

        for (PbxId removedId : removedRefIds) {
          // The whole target entry of a removed reference is dropped, because the reference no
          // longer exists.
          targetMap.remove(removedId);
          List<PBXBuildFile> buildFiles = references.remove(removedId);
          if (buildFiles != null) {
            for (PBXBuildFile eachFile : buildFiles) {
              buildFileToTargetMap.remove(eachFile);
              removeObjectById(eachFile.getId(), removedObjectIds);
            }
          }
        }
      }
      else {
        for (PBXBuildFile each : getObjects(PBXBuildFile.class)) {
          if (removedRefIds.contains(each.getFileRefId())) {
            removeObjectById(each.getId(), removedObjectIds);
          }
        }
      }
    }
  }

  /**
   * Lists files found from references, from the contents of associated roots and from synchronized
   * roots, in first-seen order. The view reads the current index and is replaced, not updated, by
   * a reset.
   */
  public Collection<VirtualFile> getFiles() {
    ensureFileCachesBuilt();
    return Collections.unmodifiableCollection(myCache.myAllProjectFiles.keySet());
  }

  public Collection<PBXReference> getAllReferences() {
    ensureFileCachesBuilt();
    // These views wrap the current cache collections, and a later reset leaves them pointing at
    // the old ones.
    return Collections.unmodifiableCollection(myCache.myReferences);
  }

  public Collection<PBXFileReference> getFileReferences() {
    ensureFileCachesBuilt();
    return Collections.unmodifiableCollection(myCache.myFileReferences);
  }

  public Collection<XCLocalSwiftPackageReference> getLocalSwiftPackageReferences() {
    ensureFileCachesBuilt();
    // Returns an empty list instead of null when the set is absent.
    return myCache.myLocalSwiftPackageReferences != null
           ? Collections.unmodifiableCollection(myCache.myLocalSwiftPackageReferences)
           : Collections.emptyList();
  }

  public Collection<XCRemoteSwiftPackageReference> getRemoteSwiftPackageReferences() {
    ensureFileCachesBuilt();
    return myCache.myRemoteSwiftPackageReferences != null
           ? Collections.unmodifiableCollection(myCache.myRemoteSwiftPackageReferences)
           : Collections.emptyList();
  }

  public Collection<VirtualFile> getAssociatedFileRoots() {
    ensureFileCachesBuilt();
    return Collections.unmodifiableCollection(myCache.myFileToAssociatedRootMap.keySet());
  }

  /**
   * Returns the shared tree itself, not a copy.
   */
  public FileRefTree getFileRefTree() {
    ensureFileCachesBuilt();
    return myCache.myFileRefTree;
  }

  public SynchronizedRootsTree getSynchronizedRootsTree() {
    ensureFileCachesBuilt();
    return myCache.mySynchronizedRootsTree;
  }

  /**
   * Maps each file under a synchronized root to its targets after the exception sets have been
   * applied.
   */
  public Map<VirtualFile, List<PBXTarget>> getSynchronizedFileToTargetsMap() {
    ensureFileCachesBuilt();
    return myCache.mySynchronizedFileToTargetsMap;
  }

  public Map<PBXTarget, List<VirtualFile>> getTargetToSynchronizedFilesMap() {
    ensureFileCachesBuilt();
    return myCache.myTargetToSynchronizedFilesMap;
  }

  /**
   * A null file is never contained, and no index is built for it.
   */
  public boolean containsFile(@Nullable VirtualFile file) {
    return file != null && getFiles().contains(file);
  }

  /**
   * Matches the name exactly. One name can map to several files in different directories.
   */
  public @NotNull List<VirtualFile> findFilesByName(@Nullable String fileName) {
    List<VirtualFile> files = fileName == null ? null : getFileNameToFilesMap().get(fileName);
    return files == null ? Collections.emptyList() : Collections.unmodifiableList(files);
  }

  /**
   * When the synchronized-roots tree returns a root group for the path, that group is the only
   * result. Otherwise the references whose files resolved to this path are returned.
   */
  public @NotNull List<PBXReference> findReferences(@Nullable Path path) {
    if (path == null) return Collections.emptyList();
    PBXFileSystemSynchronizedRootGroup root = getSynchronizedRootsTree().getSynchronizedRoot(path.toString());
    if (root != null) return Collections.singletonList(root);

    List<PBXReference> refs = getPathToReferencesMap().get(path);
    return refs == null ? Collections.emptyList() : Collections.unmodifiableList(refs);
  }

  public @NotNull List<PBXReference> findReferences(@Nullable VirtualFile file) {
    // Works like the Path overload, but looks up the file-to-reference index keyed by VirtualFile.
    if (file == null) return Collections.emptyList();
    PBXFileSystemSynchronizedRootGroup root = getSynchronizedRootsTree().getSynchronizedRoot(file.getPath());
    if (root != null) return Collections.singletonList(root);

    List<PBXReference> refs = getFileToReferencesMap().get(file);
    return refs == null ? Collections.emptyList() : Collections.unmodifiableList(refs);
  }

  public @NotNull <T extends PBXTarget> List<T> getTargets(@Nullable Class<T> clazz) {
    // Uses the cached target list. With a null class, the cached list itself is returned.
    return selectTargets(myTargetsCache.getValue(), clazz);
  }

  public @NotNull <T extends PBXTarget> List<T> getTargetsFor(@Nullable VirtualFile file,
                                                              @Nullable Class<T> clazz,
                                                              boolean effectiveValues) {
    // Concatenates the targets that come from synchronized-root membership with the targets of
    // each reference to the file. With effectiveValues, each reference is first mapped through
    // PBXReference.effectiveTargetMember. No deduplication is done.
    return ContainerUtil.concat(selectTargets(getTargetsForSynchronizedFile(file), clazz),
                                ContainerUtil.flatMap(findReferences(file),
                                                    (f) -> getTargetsFor(effectiveValues
                                                                         ? PBXReference.effectiveTargetMember(f)
                                                                         : f,
                                                                         clazz)));
  }

  private List<PBXTarget> getTargetsForSynchronizedFile(@Nullable VirtualFile file) {
    // A file outside every synchronized root gets an empty list.
    return getSynchronizedFileToTargetsMap().getOrDefault(file, Collections.emptyList());
  }

  public @NotNull <T extends PBXTarget> List<T> getTargetsFor(@Nullable PBXReference ref, @Nullable Class<T> clazz) {
    // The targets come from the build-file index, keyed by the reference id. A null reference or a
    // reference with no entry gives an empty list.
    Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair = ref == null ? null : getRefIdToTargetsAndConfigsMap().get(ref.getId());
    if (pair == null) return Collections.emptyList();
    return selectTargets(pair.first, clazz);
  }

  static @NotNull <T extends PBXTarget> List<T> selectTargets(@NotNull List<PBXTarget> all, @Nullable Class<T> clazz) {
    // A null class returns the input list unchanged through an unchecked cast. Otherwise a
    // filtered, unmodifiable copy is returned.
    if (clazz == null) return (List<T>)(List<?>)all;
    List<T> result = new SmartList<>();
    for (PBXTarget each : all) {
      if (clazz.isInstance(each)) result.add((T)each);
    }
    return Collections.unmodifiableList(result);
  }

  public @Nullable <T extends PBXTarget> T findTarget(@Nullable String name, @Nullable Class<T> clazz) {
    if (name == null) return null;
    // The map is read into a local once, so a concurrent reset cannot make it null between the
    // check and the use. The build under the lock rechecks, so only one thread fills the map.
    MostlySingularMultiMap<String, PBXTarget> map = myCache.myNameToTargetMap;
    if (map == null) {
      synchronized (myCacheLock) {
        map = myCache.myNameToTargetMap;
        if (map == null) {
          map = new MostlySingularMultiMap<>();
          for (PBXTarget target : getTargets(null)) {
            map.add(target.getName(), target);
          }
          myCache.myNameToTargetMap = map;
        }
      }
    }

    Iterable<PBXTarget> targets = map.get(name);
    // With duplicate names and no class, the first target in project order wins. With a class, the
    // first target of that class wins.
    return clazz == null ? (T) CollectionsKt.firstOrNull(targets) : ContainerUtil.findInstance(targets, clazz);
  }

  public @NotNull List<PBXTarget> findTargetsFor(@Nullable XCBuildConfiguration config) {
    // Built lazily with the same double-check as findTarget. A configuration shared by several
    // targets maps to all of them.
    MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> map = myCache.myConfigToTargetMap;
    if (map == null) {
      synchronized (myCacheLock) {
        map = myCache.myConfigToTargetMap;
        if (map == null) {
          map = new MostlySingularMultiMap<>();
          for (PBXTarget target : getTargets(null)) {
            for (XCBuildConfiguration c : target.getBuildConfigurations()) map.add(c, target);
          }
          myCache.myConfigToTargetMap = map;
        }
      }
    }
    return (List<PBXTarget>) map.get(config);
  }

  public @Nullable PBXNativeTarget findTargetForProduct(@NotNull PBXReference productFileRef,
                                                        @Nullable BuildSettingsProvider settingsProvider) {
    // Picks the first native target in project order whose product matches. A match is either the
    // same reference, the same resolved file, or equal resolved paths, tried in that order.
    return ContainerUtil.find(getTargets(PBXNativeTarget.class), target -> {
      PBXFileReference targetProductRef = target.getProductReference();
      if (targetProductRef == null) return false;
      if (productFileRef.equals(targetProductRef)) return true;

      VirtualFile productFile = productFileRef.findFile(settingsProvider);
      if (productFile != null && productFile.equals(targetProductRef.findFile(settingsProvider))) return true;

      String productPath = productFileRef.resolvePath(settingsProvider);
      return productPath != null && FileUtil.pathsEqual(productPath, targetProductRef.resolvePath(settingsProvider));
    });
  }

  public @NotNull List<PBXBuildFile> getBuildFilesFor(@Nullable VirtualFile file) {
    // Collects the build files of every reference that points to the file.
    return ContainerUtil.flatMap(findReferences(file), myBuildFilesFunction);
  }

  public @NotNull List<PBXBuildFile> getBuildFilesFor(@Nullable PBXReference ref) {
    // Looks up by reference id in the build-file index. It is empty when the reference is null or
    // has no build files.
    List<PBXBuildFile> result = ref == null ? null : getBuildFilesMap().get(ref.getId());
    return result == null ? Collections.emptyList() : Collections.unmodifiableList(result);
  }

  /**
   * Kept as a field so that getBuildFilesFor(VirtualFile) reuses one function instead of creating
   * a new one on each call.
   */
  private final @NotNull Function<PBXReference, List<PBXBuildFile>> myBuildFilesFunction = r -> getBuildFilesFor(r);

  public @Unmodifiable @Nullable Collection<AppleFileType> getTargetSourceFileTypes(@Nullable PBXTarget target) {
    // Returns null for a null target and for a target that is not in the index.
    return target == null ? null : getTargetToSourceFileTypesMap().get(target);
  }

  public @Nullable Pair<PBXTarget, PBXBuildPhase> getTargetAndPhase(@Nullable PBXBuildFile file) {
    // Null for a build file that is in no target phase.
    return file == null ? null : getBuildFileToTargetMap().get(file);
  }

  private @NotNull RWAMap<Path, List<PBXReference>> getPathToReferencesMap() {
    ensureFileCachesBuilt();
    return myCache.myPathToReferencesMap;
  }

  private @NotNull RWAMap<VirtualFile, List<PBXReference>> getFileToReferencesMap() {
    ensureFileCachesBuilt();
    return myCache.myFileToReferencesMap;
  }

  private @NotNull RWAMap<String, List<VirtualFile>> getFileNameToFilesMap() {
    ensureFileCachesBuilt();
    return myCache.myFileNameToFileMap;
  }

  private void ensureFileCachesBuilt() {
    // Requires read access. The indexes are built into plain local collections and then published
    // wrapped with the checker. The flag is written last, so a lock-free reader that sees it true
    // also sees every field filled.
    myRWAChecker.checkRead();

    if (!myCache.myFileCachesBuilt) {
      synchronized (myCacheLock) {
        if (!myCache.myFileCachesBuilt) {
          Set<PBXReference> refs = new HashSet<>();
          Set<PBXFileReference> fileRefs = new HashSet<>();
          Set<XCLocalSwiftPackageReference> localSwiftPackageRefs = new HashSet<>();
          Set<XCRemoteSwiftPackageReference> remoteSwiftPackageRefs = new HashSet<>();
          Map<PBXReference, ReferenceCacheEntry> refToCacheEntryCache = new HashMap<>();
          Map<Path, List<PBXReference>> pathToRefsCache = new HashMap<>();
          Map<VirtualFile, List<PBXReference>> fileToRefsCache = new HashMap<>();
          Map<String, List<VirtualFile>> nameToFileCache = new HashMap<>();
          Map<VirtualFile, Integer> allFilesCache = new LinkedHashMap<>();
          Map<VirtualFile, Collection<VirtualFile>> assocFilesMapCache = new HashMap<>();
          Map<VirtualFile, List<PBXReference>> assocFileRootsCache = new HashMap<>();
          FileRefTree fileRefTree = new FileRefTree();
          SynchronizedRootsTree synchronizedRootsTree = new SynchronizedRootsTree();

          for (PBXReference eachRef : getObjects(PBXReference.class)) {
            // Uses findFile, which does not refresh the file system, unlike addObject's
            // refreshAndFindFile.
            addRefToCaches(eachRef, eachRef.findFile(),
                           refs,
                           fileRefs,
                           localSwiftPackageRefs,
                           remoteSwiftPackageRefs,
                           allFilesCache,
                           refToCacheEntryCache,
                           pathToRefsCache,
                           fileToRefsCache,
                           nameToFileCache,
                           assocFilesMapCache,
                           assocFileRootsCache,
                           fileRefTree,
                           synchronizedRootsTree);
          }

          Map<VirtualFile, List<PBXTarget>> synchronizedFileToTargetsCache = new HashMap<>();
          Map<PBXTarget, List<VirtualFile>> targetToSynchronizedFilesCache = new HashMap<>();
          // Synchronized roots are processed after every reference, so their files add to the same
          // file counts and name index.
          processSynchronizedRoots(nameToFileCache, allFilesCache, synchronizedFileToTargetsCache, targetToSynchronizedFilesCache);

          myCache.myAllProjectFiles = new RWAMap<>(allFilesCache, myRWAChecker);
          myCache.myReferences = new RWASet<>(refs, myRWAChecker);
          myCache.myReferenceToCacheEntryMap = new RWAMap<>(refToCacheEntryCache, myRWAChecker);
          myCache.myFileReferences = new RWASet<>(fileRefs, myRWAChecker);
          myCache.myLocalSwiftPackageReferences = new RWASet<>(localSwiftPackageRefs, myRWAChecker);
          myCache.myRemoteSwiftPackageReferences = new RWASet<>(remoteSwiftPackageRefs, myRWAChecker);
          myCache.myPathToReferencesMap = new RWAMap<>(pathToRefsCache, myRWAChecker);
          myCache.myFileToReferencesMap = new RWAMap<>(fileToRefsCache, myRWAChecker);
          myCache.myFileNameToFileMap = new RWAMap<>(nameToFileCache, myRWAChecker);
          myCache.myFileToAssociatedFilesMap = new RWAMap<>(assocFilesMapCache, myRWAChecker);
          myCache.myFileToAssociatedRootMap = new RWAMap<>(assocFileRootsCache, myRWAChecker);
          myCache.myFileRefTree = fileRefTree;
          myCache.mySynchronizedRootsTree = synchronizedRootsTree;
          myCache.mySynchronizedFileToTargetsMap = new RWAMap<>(synchronizedFileToTargetsCache, myRWAChecker);
          myCache.myTargetToSynchronizedFilesMap = new RWAMap<>(targetToSynchronizedFilesCache, myRWAChecker);
          // This volatile write publishes the whole set of file indexes at once.
          myCache.myFileCachesBuilt = true;
        }
      }
    }
  }

  private static void addRefToCaches(@NotNull PBXReference ref, @Nullable VirtualFile file,
                                     @NotNull Set<PBXReference> allRefsCache,
                                     @NotNull Set<PBXFileReference> allFileRefsCache,
                                     @NotNull Set<XCLocalSwiftPackageReference> localSwiftPackageRefs,
                                     @NotNull Set<XCRemoteSwiftPackageReference> remoteSwiftPackageRefs,
                                     @NotNull Map<VirtualFile, Integer> allFiles,
                                     @NotNull Map<PBXReference, ReferenceCacheEntry> refToCacheEntryCache,
                                     @NotNull Map<Path, List<PBXReference>> pathToRefsCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> fileToRefsCache,
                                     @NotNull Map<String, List<VirtualFile>> nameToFileCache,
                                     @NotNull Map<VirtualFile, Collection<VirtualFile>> assocFilesMapCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> assocFileRootsCache,
                                     @NotNull FileRefTree fileRefTree,
                                     @NotNull SynchronizedRootsTree synchronizedRootsTree) {
    // Classifies the reference into the typed sets, then indexes it by file when one was found.
    // The path comes from the file when there is one, and from resolvePath otherwise.
    allRefsCache.add(ref);
    if (ref instanceof PBXFileReference) allFileRefsCache.add((PBXFileReference) ref);
    if (ref instanceof XCLocalSwiftPackageReference) localSwiftPackageRefs.add((XCLocalSwiftPackageReference) ref);
    if (ref instanceof XCRemoteSwiftPackageReference) remoteSwiftPackageRefs.add((XCRemoteSwiftPackageReference) ref);
    if (file != null) {
      addToNameToFileMap(nameToFileCache, file);
      addToPathToRefMap(pathToRefsCache, ref, file);
      addToFileToRefMap(fileToRefsCache, allFiles, ref, file);
      // Directory-like roots also add their contents to the file counts; see
      // handleAssociatedRootAddition.
      handleAssociatedRootAddition(ref, file, allFiles, assocFileRootsCache, assocFilesMapCache, fileRefTree);
    }
    // For example, a reference whose file is missing still gets a path from resolvePath and stays
    // findable in the trees.
    String refPath = file == null ? ref.resolvePath() : file.getPath();
    if (refPath != null) {
      if (ref instanceof PBXFileSystemSynchronizedRootGroup rootGroup) {
        synchronizedRootsTree.registerRoot(refPath, rootGroup);
      }

      fileRefTree.addReference(refPath, ref);
    }
    // Stores the exact file and path used here, so removeRefFromCaches can undo this entry even if
    // the reference would now resolve differently.
    refToCacheEntryCache.put(ref, new ReferenceCacheEntry(file, refPath));
  }

  private void processSynchronizedRoots(@NotNull Map<String, List<VirtualFile>> nameToFile,
                                        @NotNull Map<VirtualFile, Integer> allFiles,
                                        @NotNull Map<VirtualFile, List<PBXTarget>> fileToTargetMap,
                                        @NotNull Map<PBXTarget, List<VirtualFile>> targetToFilesMap
  ) {
    getObjects(PBXFileSystemSynchronizedRootGroup.class).forEach(group -> {
      // Targets are filtered in project order, so assigned lists keep that order.
      List<PBXTarget> targetsList = CollectionsKt.filter(getTargets(PBXTarget.class), t -> t.getSynchronizedGroups().contains(group));
      Set<PBXTarget> targets = CollectionsKt.toSet(targetsList);
      VirtualFile root = group.findFile();
      if (root == null) return;

      Map<String, List<PBXTarget>> excluded = new HashMap<>();
      Map<String, List<PBXTarget>> reassigned = new HashMap<>();
      // See buildExclusionAndReassignmentMaps for how exception sets become the two path maps.
      buildExclusionAndReassignmentMaps(group, targets, excluded, reassigned);
      VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<Void>() {
        @Override
        public @NotNull Result visitFileEx(@NotNull VirtualFile file) {
          if (file.equals(root)) return CONTINUE;
          // membership exceptions are stored relative to the synchronized root
          String path = VfsUtilCore.getRelativePath(file, root);
          if (path == null) return CONTINUE;

          // Lookups use the exact relative path, so an exception naming a directory changes only
          // that directory's own entry, not its children. For example, with group targets {A, B},
          // an exception for member B on "X/y.swift" leaves that file with [A]. An exception for
          // non-member C on "z.swift" gives [A, B, C].
          List<PBXTarget> assignedTargets = new ArrayList<>(targets);

          assignedTargets.removeAll(excluded.getOrDefault(path, Collections.emptyList()));
          assignedTargets.addAll(reassigned.getOrDefault(path, Collections.emptyList()));

          // A file that is left with no targets is not indexed at all.
          if (assignedTargets.isEmpty()) return CONTINUE;

          fileToTargetMap.put(file, assignedTargets);
          for (PBXTarget target : assignedTargets) {
            addToListMap(targetToFilesMap, target, file);
          }
          // Counted like a referenced file, so a file also reached through a reference ends up
          // with a count of 2.
          addToCountingSet(allFiles, file);
          addToNameToFileMap(nameToFile, file);
          return CONTINUE;
        }
      });
    });
  }

  private static void buildExclusionAndReassignmentMaps(@NotNull PBXFileSystemSynchronizedRootGroup group,
                                                        @NotNull Set<PBXTarget> targets,
                                                        @NotNull Map<String, List<PBXTarget>> excluded,
                                                        @NotNull Map<String, List<PBXTarget>> reassigned) {
    // An exception set whose target is a member of the group excludes the listed paths from that
    // target. One whose target is not a member adds the target to those paths. Sets with no target
    // are ignored.
    group.getExceptionSets().forEach(exceptionSet -> {
      PBXTarget target = exceptionSet.getTarget();
      if (target == null) return;

      List<String> membershipExceptions = exceptionSet.getMembershipExceptions();
      if (targets.contains(target)) {
        membershipExceptions.forEach(path -> addToListMap(excluded, path, target));
      }
      else {
        membershipExceptions.forEach(path -> addToListMap(reassigned, path, target));
      }
    });
  }

  private void removeRefFromCaches(@NotNull PBXReference ref) {
    // Undoes addRefToCaches using the stored file and path rather than a fresh resolution. Nothing
    // happens here when the file indexes have not been built.
    if (myCache.myFileCachesBuilt) {
      @NotNull RWAMap<String, List<VirtualFile>> nameToFileMap = myCache.myFileNameToFileMap;
      @NotNull RWAMap<VirtualFile, Integer> allFiles = myCache.myAllProjectFiles;
      @NotNull RWAMap<VirtualFile, Collection<VirtualFile>> fileToAssociatedFilesMap = myCache.myFileToAssociatedFilesMap;
      @NotNull RWAMap<PBXReference, ReferenceCacheEntry> refToCacheEntry = myCache.myReferenceToCacheEntryMap;
      @NotNull FileRefTree fileRefTree = myCache.myFileRefTree;

      ReferenceCacheEntry cacheEntry = refToCacheEntry.get(ref);
      String refPath = cacheEntry == null ? null : cacheEntry.path;
      VirtualFile file = cacheEntry == null ? null : cacheEntry.file;

      if (ref instanceof PBXFileReference) myCache.myFileReferences.remove(ref);
      if (ref instanceof XCLocalSwiftPackageReference) myCache.myLocalSwiftPackageReferences.remove(ref);
      if (ref instanceof XCRemoteSwiftPackageReference) myCache.myRemoteSwiftPackageReferences.remove(ref);
      // Synchronized roots are unregistered by the path they were registered with.
      if (ref instanceof PBXFileSystemSynchronizedRootGroup) {
        if (refPath != null) myCache.mySynchronizedRootsTree.unregisterRoot(refPath, (PBXFileSystemSynchronizedRootGroup)ref);
      }

      myCache.myReferences.remove(ref);
      if (file != null) {
        removeFromListMap(myCache.myFileToReferencesMap, file, ref);
        removeFromCountingSet(allFiles, file);
        removeFromNameToFileMap(nameToFileMap, file);
        // Unwinds the root's contents only when this was the last reference to that root.
        handleAssociatedRootRemoval(ref, file, allFiles, myCache.myFileToAssociatedRootMap, fileToAssociatedFilesMap, fileRefTree);
      }

      if (refPath != null) {
        fileRefTree.removeReference(refPath, ref);
      }

      refToCacheEntry.remove(ref);
    }

    // The parent map is built independently of the file indexes, so it is cleared whenever it
    // exists.
    if (myCache.myReferenceToParentGroupMap != null) myCache.myReferenceToParentGroupMap.remove(ref);
  }

  private static void handleAssociatedRootAddition(@NotNull PBXReference ref,
                                                   @NotNull VirtualFile file,
                                                   @NotNull Map<VirtualFile, Integer> allFiles,
                                                   @NotNull Map<VirtualFile, List<PBXReference>> fileToAssociatedRoot,
                                                   @NotNull Map<VirtualFile, Collection<VirtualFile>> rootToAssociatedFiles,
                                                   @NotNull FileRefTree fileRefTree) {
    // Directory references, asset catalogs and Core Data model packages count as roots whose
    // contents are project files.
    if (!isAssociatedFileRoot(ref, file)) return;

    List<PBXReference> refs = fileToAssociatedRoot.get(file);
    // Computed before adding, so only the first reference to a root walks its contents.
    boolean isNewRoot = refs == null || refs.isEmpty();
    addToListMap(fileToAssociatedRoot, file, ref);

    if (isNewRoot) {
      ArrayList<VirtualFile> assocFiles = new ArrayList<>();

      VfsUtilCore.visitChildrenRecursively(file, new VirtualFileVisitor<Void>() {
        @Override
        public @NotNull Result visitFileEx(@NotNull VirtualFile each) {
          // Files that are already known are skipped. As a result they are not in the root's list
          // and are not decremented when the root goes away.
          if (!file.equals(each) && !allFiles.containsKey(each)) {
            fileRefTree.incAssociatedFiles(each.getPath());
            addToCountingSet(allFiles, each);
            assocFiles.add(each);
          }
          return CONTINUE;
        }
      });
      // The list is kept for the lifetime of the cache, so its spare capacity is released.
      assocFiles.trimToSize();
      rootToAssociatedFiles.put(file, assocFiles);
    }
  }

  private static void handleAssociatedRootRemoval(@NotNull PBXReference ref,
                                                  @NotNull VirtualFile file,
                                                  @NotNull Map<VirtualFile, Integer> allFiles,
                                                  @NotNull Map<VirtualFile, List<PBXReference>> fileToAssociatedRoots,
                                                  @NotNull Map<VirtualFile, Collection<VirtualFile>> rootToAssociatedFiles,
                                                  @NotNull FileRefTree fileRefTree) {
    // A return of 0 means no references to this root remain. It is also returned when the file was
    // never a root, in which case the lookups below find nothing and the remove call does nothing.
    if (removeFromListMap(fileToAssociatedRoots, file, ref) == 0) {
      Collection<VirtualFile> assocFiles = rootToAssociatedFiles.get(file);

      if (assocFiles != null) {
        for (VirtualFile each : assocFiles) {
          removeFromCountingSet(allFiles, each);
          fileRefTree.decAssociatedFiles(each.getPath());
        }
      }
      rootToAssociatedFiles.remove(file);
    }
  }

  private static void addToNameToFileMap(@NotNull Map<String, List<VirtualFile>> map, @NotNull VirtualFile file) {
    addToListMap(map, file.getName(), file);
  }

  private static void removeFromNameToFileMap(@NotNull Map<String, List<VirtualFile>> map, @NotNull VirtualFile file) {
    removeFromListMap(map, file.getName(), file);
  }

  private static <T> void addToCountingSet(@NotNull Map<T, Integer> map, @NotNull T object) {
    // Counts how many times a file is reached. For example, two references to the same file give
    // 2, and removing one leaves 1.
    Integer c = map.get(object);
    map.put(object, c == null ? 1 : c + 1);
  }

  private static <T> void removeFromCountingSet(@NotNull Map<T, Integer> map, @NotNull T object) {
    Integer c = map.get(object);
    if (c == null) return;
    // A count of 1 or less removes the key, and a missing key is ignored.
    if (c <= 1) {
      map.remove(object);
    }
    else {
      map.put(object, c - 1);
    }
  }

  private static <K, V> void addToListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V value) {
    List<V> list = map.get(key);
    if (list == null) {
      // SmartList keeps the common zero- and one-element lists compact.
      list = new SmartList<>();
      map.put(key, list);
    }
    list.add(value);
  }

  /**
   * Removes one equal element and returns the remaining size. The key is dropped when its list
   * empties, and the method returns 0 when the key is absent.
   */
  private static <K, V> int removeFromListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V value) {
    List<V> list = map.get(key);
    if (list == null) return 0;
    list.remove(value);
    if (list.isEmpty()) {
      map.remove(key);
      return 0;
    }
    return list.size();
  }

  private static void addToPathToRefMap(@NotNull Map<Path, List<PBXReference>> pathToRefs, @NotNull PBXReference ref, @NotNull VirtualFile file) {
    // Keyed by the NIO path of the file that was found, which is what findReferences(Path) looks
    // up.
    addToListMap(pathToRefs, file.toNioPath(), ref);
  }

  private static void addToFileToRefMap(@NotNull Map<VirtualFile, List<PBXReference>> map, @NotNull Map<VirtualFile, Integer> allFiles, @NotNull PBXReference ref, @NotNull VirtualFile file) {
    // Each reference to a file increments its count once.
    addToListMap(map, file, ref);
    addToCountingSet(allFiles, file);
  }

  private static boolean isAssociatedFileRoot(@NotNull PBXReference ref, @NotNull VirtualFile file) {
    return isCoreDataModelPackage(ref, file) || ref.isDirectoryRef() || ref.isAssetCatalog();
  }

  private static boolean isCoreDataModelPackage(@NotNull PBXReference ref, @NotNull VirtualFile file) {
    // Matches only a file reference to a directory with the extension "xcdatamodel".
    return ref instanceof PBXFileReference && file.isDirectory() && "xcdatamodel".equals(file.getExtension());
  }

  private @NotNull RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> getRefIdToTargetsAndConfigsMap() {
    ensureBuildFilesCache();
    return myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap;
  }

  private @NotNull Map<PbxId, List<PBXBuildFile>> getBuildFilesMap() {
    ensureBuildFilesCache();
    return myBuildFilesCache.myReferenceIdToBuildFilesMap;
  }

  private @NotNull RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> getBuildFileToTargetMap() {
    ensureBuildFilesCache();
    return myBuildFilesCache.myBuildFileToTargetAndPhase;
  }

  private @NotNull RWAMap<PBXTarget, Collection<AppleFileType>> getTargetToSourceFileTypesMap() {
    ensureBuildFilesCache();
    return myBuildFilesCache.myTargetToSourceFileTypesMap;
  }

  private void ensureBuildFilesCache() {
    // Requires read access. Build files are grouped by reference, each target's phases are walked
    // to record its targets, configurations, phases and source file types, and the lists are
    // wrapped at the end. The flag is written last so lock-free readers see complete maps.
    myRWAChecker.checkRead();
    if (!myBuildFilesCache.myBuildFileCacheBuilt) {
      synchronized (myBuildFilesCacheLock) {
        if (!myBuildFilesCache.myBuildFileCacheBuilt) {
          MultiMap<PBXReference, PBXBuildFile> references = new MultiMap<>();

          for (PBXBuildFile eachBuildFile : getObjects(PBXBuildFile.class)) {
            PBXReference fileRef = eachBuildFile.getFileRef();
            // Build files without a file reference, such as package products, do not appear in the
            // reference-to-build-files map.
            if (fileRef != null) references.putValue(fileRef, eachBuildFile);
          }

          Map<PbxId, List<PBXBuildFile>> referencesCache = new HashMap<>();
          Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> targetAndConfigsCache = new HashMap<>();
          Map<PBXTarget, Collection<AppleFileType>> targetToSourceFileTypesCache = new HashMap<>();

          for (PBXReference eachRef : references.keySet()) {
            referencesCache.put(eachRef.getId(), new RWAList<>(new ArrayList<>(references.get(eachRef)), myRWAChecker));
          }

          Map<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetMap = new HashMap<>();

          for (PBXTarget eachTarget : getTargets(null)) {
            List<XCBuildConfiguration> configs = eachTarget.getBuildConfigurations();
            for (PBXBuildPhase eachPhase : eachTarget.getBuildPhases()) {
              for (PBXBuildFile eachBuildFile : eachPhase.getFiles()) {
                PBXReference fileRef = eachBuildFile.getFileRef();
                if (fileRef != null) addRefTarget(fileRef, eachTarget, configs, targetAndConfigsCache, false);
                // Build files that are in no phase of any target get no target-and-phase entry.
                buildFileToTargetMap.put(eachBuildFile, Pair.create(eachTarget, eachPhase));
              }
            }
            targetToSourceFileTypesCache.put(eachTarget, getSourceFileTypes(eachTarget));
          }

          for (Map.Entry<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> each : targetAndConfigsCache.entrySet()) {
            // The lists were built plain and are wrapped once here before the map is published.
            each.setValue(toRWAPair(each.getValue()));
          }

          myBuildFilesCache.myReferenceIdToBuildFilesMap = new RWAMap<>(referencesCache, myRWAChecker);
          myBuildFilesCache.myReferenceIdToTargetsAndConfigsMap = new RWAMap<>(targetAndConfigsCache, myRWAChecker);
          myBuildFilesCache.myBuildFileToTargetAndPhase = new RWAMap<>(buildFileToTargetMap, myRWAChecker);
          myBuildFilesCache.myTargetToSourceFileTypesMap = new RWAMap<>(targetToSourceFileTypesCache, myRWAChecker);
          myBuildFilesCache.myBuildFileCacheBuilt = true;
        }
      }
    }
  }

  private static @NotNull @Unmodifiable Set<AppleFileType> getSourceFileTypes(@NotNull PBXTarget target) {
    // Maps each source to a file type by its file name. Names with no known type are dropped.
    return ContainerUtil.map2SetNotNull(target.getSources(), ref -> {
      return AppleFileTypeManager.getInstance().findFileTypeByFilename(ref.getFileName());
    });
  }

  /**
   * Creates the entry on first sight and then appends the target and all its configurations. For
   * example, a reference in targets A and B, each with Debug and Release, gets four
   * configurations. With rwa true the lists are wrapped right away.
   */
  private void addRefTarget(@NotNull PBXReference ref, @NotNull PBXTarget target, @NotNull List<XCBuildConfiguration> configs,
                            @NotNull Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> targetAndConfigsCache, boolean rwa) {
    Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair = targetAndConfigsCache.get(ref.getId());
    if (pair == null) {
      List<PBXTarget> targets = new SmartList<>();
      List<XCBuildConfiguration> configurations = new ArrayList<>(configs.size());

      if (rwa) {
        targets = new RWAList<>(targets, myRWAChecker);
        configurations = new RWAList<>(configurations, myRWAChecker);
      }

      targetAndConfigsCache.put(ref.getId(), pair = Pair.create(targets, configurations));
    }
    pair.first.add(target);
    pair.second.addAll(configs);
  }

  /**
   * Wraps both lists with this file's checker.
   */
  private Pair<List<PBXTarget>, List<XCBuildConfiguration>> toRWAPair(Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair) {
    return new Pair<>(new RWAList<>(pair.first, myRWAChecker), new RWAList<>(pair.second, myRWAChecker));
  }

  @Deprecated
  public @NotNull List<PBXProjectFile> getDirectlyLinkedProjects() {
    // Memoized under the cache lock as an immutable copy. It is cleared when a linked-project
    // reference is added or removed, and on resetReferencesCache.
    myRWAChecker.checkRead();
    List<PBXProjectFile> result;

    synchronized (myCacheLock) {
      if ((result = myCache.myDirectlyLinkedProjects) == null) {
        myCache.myDirectlyLinkedProjects = result = ImmutableList.copyOf(collectDirectlyLinkedProjects());
      }
    }

    return result;
  }

  private @NotNull Set<PBXProjectFile> collectDirectlyLinkedProjects() {
    // With no workspace there is nothing to resolve against, so the result is empty.
    CoreXcodeWorkspace wsp = CoreXcodeWorkspace.getInstance(getProject());
    if (wsp == null) return Collections.emptySet();

    LinkedHashSet<PBXProjectFile> linkedProjectFiles = new LinkedHashSet<>();

    for (Pair<VirtualFile, String> pair : getDirectlyLinkedProjectFilesWithPaths()) {
      // Only linked files that the workspace knows as loaded projects are kept. The order is
      // first-seen and duplicates are dropped.
      ContainerUtil.addIfNotNull(linkedProjectFiles, wsp.findProject(pair.first));
    }
    return linkedProjectFiles;
  }

  public @NotNull List<Pair<VirtualFile, String>> getDirectlyLinkedProjectFilesWithPaths() {
    // The file is found through this file's build-settings provider, and the resolved path is the
    // fallback when there is no file. The pair's file can therefore be null. References with
    // neither a file nor a path are skipped.
    LinkedHashSet<Pair<VirtualFile, String>> linkedProjectFilesWithPaths = new LinkedHashSet<>();
    for (PBXReference eachRef : getObjects(PBXFileReference.class)) {
      if (eachRef.isLinkedProject()) {
        VirtualFile vf = eachRef.findFile(getBuildSettingsProvider());
        String path = vf != null ? vf.getPath() : eachRef.resolvePath(getBuildSettingsProvider());
        if (path != null) {
          ContainerUtil.addIfNotNull(linkedProjectFilesWithPaths, Pair.create(vf, path));
        }
      }
    }
    return Collections.unmodifiableList(new SmartList<>(linkedProjectFilesWithPaths));
  }

  public @Nullable PBXGroup findGroupByName(final @Nullable @NonNls String name) {
    // Searches depth first from the main group, comparing display names. The main group itself is
    // checked first.
    return findGroupRecursively(name, getProjectObject().getMainGroup());
  }

  private static @Nullable PBXGroup findGroupRecursively(final @Nullable String name, final @Nullable PBXGroup fromGroup) {
    if (name == null || fromGroup == null) return null;
    if (name.equals(fromGroup.getDisplayName())) return fromGroup;

    for (PBXReference eachRef : fromGroup.getChildren()) {
      if (eachRef instanceof PBXGroup) {
        PBXGroup result = findGroupRecursively(name, (PBXGroup)eachRef);
        if (result != null) return result;
      }
    }

    return null;
  }

  /**
   * Tries the full path first, then each parent that is still strictly inside the base directory.
   * For example, with base /p and path /p/a/b.swift, it tries /p/a/b.swift and then /p/a, and
   * stops before /p.
   */
  public @Nullable PBXGroup findGroupByPath(@Nullable String path) {
    if (path == null) return null;

    File file = new File(path);
    File base = new File(getBaseDir().getPath());

    //noinspection ConstantConditions
    do {
      PBXGroup result = findGroupByPathRecursively(file.getPath(), getProjectObject().getMainGroup());
      if (result != null) return result;
      file = file.getParentFile();
    }
    while (file != null && VfsUtilCore.isAncestor(base, file, true));

    return null;
  }

  private static @Nullable PBXGroup findGroupByPathRecursively(final @Nullable String path, final @Nullable PBXGroup fromGroup) {
    if (path == null || fromGroup == null) return null;
    // Only physical groups are compared by resolved path, but non-physical groups are still
    // searched through their children.
    if (fromGroup.isPhysical()) {
      String fromGroupPath = fromGroup.resolvePath();
      if (fromGroupPath != null && FileUtil.pathsEqual(fromGroupPath, path)) return fromGroup;
    }

    for (PBXReference eachRef : fromGroup.getChildren()) {
      if (eachRef instanceof PBXGroup) {
        PBXGroup result = findGroupByPathRecursively(path, (PBXGroup)eachRef);
        if (result != null) return result;
      }
    }

    return null;
  }

  @Nullable
  PBXGroup resolveParentObject(@Nullable PBXReference ref) {
    return ref == null ? null : getReferenceToParentGroupMap().get(ref);
  }

  private @NotNull RWAMap<PBXReference, PBXGroup> getReferenceToParentGroupMap() {
    // Requires read access. The map is built lazily under the cache lock from every group's
    // children.
    myRWAChecker.checkRead();
    if (myCache.myReferenceToParentGroupMap == null) {
      synchronized (myCacheLock) {
        if (myCache.myReferenceToParentGroupMap == null) {
          HashMap<PBXReference, PBXGroup> result = new HashMap<>();
          for (PBXGroup eachGroup : getObjects(PBXGroup.class)) {
            for (PBXReference eachRef : eachGroup.getChildren()) {
              result.put(eachRef, eachGroup);
            }
          }
          myCache.myReferenceToParentGroupMap = new RWAMap<>(result, myRWAChecker);
        }
      }
    }
    return myCache.myReferenceToParentGroupMap;
  }

  public void resetReferencesCache() {
    // Both locks are taken in the standard order. Every index is rebuilt on next use, while the
    // target list keeps its own tracker.
    synchronized (myCacheLock) {
      synchronized (myBuildFilesCacheLock) {
        myCache = new ReferencesCache();
        myBuildFilesCache = new BuildFilesCache();
      }
    }
  }

  public boolean isModified() {
    // Either an object-graph change or a user-file change counts as modified.
    myRWAChecker.checkRead();
    return myRWAChecker.isModified() || myUserFile.isModified();
  }

  public void save() throws IOException {
    save(false);
  }

  public boolean ensureProjectFileWritableIfNeeded(boolean alsoSaveIfNotModified) {
    // Returns true at once when there is nothing to save. Otherwise it asks the workspace to make
    // the file writable, or checks writability directly when there is no workspace. Only the
    // object graph's flag is consulted here.
    if (!alsoSaveIfNotModified && !myRWAChecker.isModified()) {
      return true;
    }
    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(myProject);
    return workspace != null ? workspace.ensureFilesWritable(myPBXProjFile) : myPBXProjFile.isWritable();
  }

  public @Nullable SavingContext prepareForSaving(boolean alsoSaveIfNotModified) throws IOException {
    // Needs read access and a locked checker. It returns null when there is nothing to save. The
    // text, charset and on-disk timestamp are all captured in this phase for doSaveProject.
    myRWAChecker.checkRead();
    myRWAChecker.assertLocked();
    if (!alsoSaveIfNotModified && !myRWAChecker.isModified()) return null;

    if (!myPBXProjFile.isWritable()) throw new IOException("File is read-only");

    String savedText = buildFileText();
    long lastModified = VfsUtilCore.virtualToIoFile(myPBXProjFile).lastModified();

    return new SavingContext(savedText, myPBXProjFile.getCharset(), lastModified);
  }

  public void doSaveProject(@NotNull SavingContext ctx) throws IOException {
    String savedText = ctx.text;
    long lastModified = ctx.lastModified;

    // when the file was modified less than a second ago, move the new timestamp one second past the old one
    long timeStamp = System.currentTimeMillis() - lastModified < 1000 ? lastModified + 1000 : -1;

    // For example, with the file last modified at 10000 ms and the time now 10400 ms, the new
    // timestamp is 11000. At 11500 ms it would be -1 and the current time would be used. The
    // modified flag is reset only after the write, so a failed write leaves the file marked as
    // modified.
    myPBXProjFile.setBinaryContent(savedText.getBytes(ctx.charset), -1, timeStamp);
    myRWAChecker.resetModified();
  }

  public void save(boolean alsoSaveIfNotModified) throws IOException {
    // The returned writability result is not checked here.
    ensureProjectFileWritableIfNeeded(alsoSaveIfNotModified);

    // The text is built under a read action and written under a write action. Nothing is written
    // when there was nothing to save.
    SavingContext ctx = ReadAction.compute(() -> prepareForSaving(alsoSaveIfNotModified));
    if (ctx != null) WriteAction.runAndWait(() -> doSaveProject(ctx));
  }

  public String buildFileText() {
    // Serializes the current object graph with PbxWriter.
    PbxWriter writer = new PbxWriter();
    writer.write(this);
    return writer.getResult();
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Carries what prepareForSaving captured over to doSaveProject.
   */
  public static class SavingContext {
    @NotNull String text;
    @NotNull Charset charset;
    long lastModified;

    SavingContext(@NotNull String text, @NotNull Charset charset, long lastModified) {
      this.text = text;
      this.charset = charset;
      this.lastModified = lastModified;
    }
  }

  /**
   * Each field is an index that is built lazily and replaced wholesale by resetReferencesCache.
   * Most fields are volatile for lock-free reads. myDirectlyLinkedProjects is read and written
   * only under myCacheLock.
   */
  private final static class ReferencesCache {
    private volatile @Nullable RWAMap<PBXReference, PBXGroup> myReferenceToParentGroupMap = null;
    /**
     * Guards the whole group of file indexes that ensureFileCachesBuilt fills together.
     */
    private volatile boolean myFileCachesBuilt;
    private volatile @Nullable RWASet<PBXReference> myReferences = null;
    private volatile @Nullable RWASet<PBXFileReference> myFileReferences = null;
    private volatile @Nullable RWASet<XCLocalSwiftPackageReference> myLocalSwiftPackageReferences = null;
    private volatile @Nullable RWASet<XCRemoteSwiftPackageReference> myRemoteSwiftPackageReferences = null;
    /**
     * These two maps are built independently and cleared whenever a target or build configuration
     * is added or removed.
     */
    private volatile @Nullable MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> myConfigToTargetMap;
    private volatile @Nullable MostlySingularMultiMap<String, PBXTarget> myNameToTargetMap;
    private volatile @Nullable RWAMap<PBXReference, ReferenceCacheEntry> myReferenceToCacheEntryMap = null;
    private volatile @Nullable RWAMap<Path, List<PBXReference>> myPathToReferencesMap = null;
    private volatile @Nullable RWAMap<VirtualFile, List<PBXReference>> myFileToReferencesMap = null;
    private volatile @Nullable RWAMap<String, List<VirtualFile>> myFileNameToFileMap = null;
    private volatile @Nullable RWAMap<VirtualFile, Integer> myAllProjectFiles = null;
    private volatile @Nullable RWAMap<VirtualFile, Collection<VirtualFile>> myFileToAssociatedFilesMap;
    private volatile @Nullable RWAMap<VirtualFile, List<PBXReference>> myFileToAssociatedRootMap;
    private volatile @Nullable FileRefTree myFileRefTree;
    private volatile @Nullable SynchronizedRootsTree mySynchronizedRootsTree;
    private volatile @Nullable Map<VirtualFile, List<PBXTarget>> mySynchronizedFileToTargetsMap = null;
    private volatile @Nullable Map<PBXTarget, List<VirtualFile>> myTargetToSynchronizedFilesMap = null;

    private @Nullable List<PBXProjectFile> myDirectlyLinkedProjects = null;
  }

  /**
   * Holds the build-file indexes that ensureBuildFilesCache fills together and publishes through
   * myBuildFileCacheBuilt.
   */
  private final static class BuildFilesCache {
    private volatile boolean myBuildFileCacheBuilt;
    private volatile @Nullable RWAMap<PbxId, List<PBXBuildFile>> myReferenceIdToBuildFilesMap;
    private volatile @Nullable RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> myReferenceIdToTargetsAndConfigsMap;
    private volatile @Nullable RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> myBuildFileToTargetAndPhase;
    private volatile @Nullable RWAMap<PBXTarget, Collection<AppleFileType>> myTargetToSourceFileTypesMap;
  }

  /**
   * While disabled, every read of the count increments it, so cached values depending on it always
   * look stale and are recomputed.
   */
  private static class MyCacheModificationTracker extends SimpleModificationTracker {
    private boolean myIsDisabled = false;

    public void setDisabled(boolean disabled) {
      // Disabling while already disabled is reported through the log assertion.
      XCLog.LOG.assertTrue(!myIsDisabled || !disabled, "Caching is already disabled");
      myIsDisabled = disabled;
    }

    @Override
    public long getModificationCount() {
      if (myIsDisabled) incModificationCount();
      return super.getModificationCount();
    }
  }

  /**
   * The file and path under which a reference was indexed, kept so removal can undo exactly those
   * entries.
   */
  private static class ReferenceCacheEntry {
    private @Nullable VirtualFile file;
    private @Nullable String path;

    ReferenceCacheEntry(@Nullable VirtualFile file, @Nullable String path) {
      this.file = file;
      this.path = path;
    }
  }

  /**
   * User data is stored in a separate holder and every UserDataHolderEx call is forwarded to it.
   */
  private final @NotNull UserDataHolderEx myDataHolder = new UserDataHolderBase();
  @Override
  public <T> T getUserData(@NotNull Key<T> key) {
    return myDataHolder.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myDataHolder.putUserData(key, value);
  }

  @Override
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    return myDataHolder.replace(key, oldValue, newValue);
  }

  @Override
  public @NotNull <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    return myDataHolder.putUserDataIfAbsent(key, value);
  }
}
