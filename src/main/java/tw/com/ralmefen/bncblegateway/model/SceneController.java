/*
 * Keeps one shared, lazily created, in-memory list of scenes. Each scene is keyed by an owner id
 * (a mesh id or a group id) plus a scene id or name. createScene and createNightScene only build
 * scene objects from a node's current color, brightness, color temperature, mode and cycle time;
 * callers must pass the result to addScene to store it. Lookups, renames and updates match on
 * owner id plus name, and they change the stored objects in place rather than replacing them.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class SceneController {
    private String TAG = getClass().getSimpleName();
    private ArrayList<BltcScene> scenes = new ArrayList<>();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile SceneController INSTANCE = null;

    public static SceneController getInstance() {
        if (INSTANCE == null) {
            synchronized (SceneController.class) {
                // Checked again under the lock, so two threads that both saw null still create
                // only one instance.
                if (INSTANCE == null)
                    INSTANCE = new SceneController();
            }

        }
        return INSTANCE;
    }

    /**
     * 新增場景
     */
    public void addScene(BltcScene scene) {
        scenes.add(scene);
    }

    /**
     * 設定場景
     */
    public void setScenes(int meshID, int sceneID, BltcScene scene) {
        // Replaces every entry with this owner and scene id. If none match, nothing is added.
        for (int i = 0; i < scenes.size(); i++) {
            if (scenes.get(i).ownerId == meshID && scenes.get(i).sceneId == sceneID) {
                scenes.set(i, scene);
            }
        }
    }

    /**
     * 搜尋該Mesh 所有場景
     */
    public ArrayList<BltcScene> getScenesByOwnerId(int MeshId) {
        ArrayList<BltcScene> queriedScene = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            BltcScene scene = scenes.get(i);
            if (scene.ownerId == MeshId) {
                queriedScene.add(scene);
            }
        }

        return queriedScene;
    }

    /**
     * 刪除Mesh內的所有場景
     */
    public void removeAllScene(int MeshId) {
        // After a removal, the next element shifts into index i, so i-- makes the loop look at
        // that index again instead of skipping it.
        for (int i = 0; i < scenes.size(); i++) {
            BltcScene scene = scenes.get(i);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "scene: " + scene.toString());
            if (scene.ownerId == MeshId) {
                scenes.remove(scene);
                i--;
            }
        }
    }

    /**
     * 刪除指定場景
     */
    public void removeScene(BltcScene scene) {
        scenes.remove(scene);
    }

    /**
     * 搜尋同一個電燈方塊場景名稱
     */
    public BltcScene getSceneByName(int MeshID, String name) {
        // Returns the first match in insertion order, or null when no scene of this owner has the
        // name.
        for (BltcScene scene : scenes) {
            if (scene.ownerId == MeshID && scene.name.equals(name)) {
                return scene;
            }
        }
        return null;
    }


    public boolean isNameExist(int MeshId, String name) {
        if (getSceneByName(MeshId, name) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scene ids 1 to 5 map to slots 0 to 4, and the lowest free id is returned, or -1 when all
     * five are taken. For example, with ids 1, 2 and 4 in use, slot 2 is the first unused one, so
     * 3 is returned. Ids below 1 are skipped.
     */
    public int getFreeSceneId(int MeshID) {
        ArrayList<BltcScene> mScene = getScenesByOwnerId(MeshID);
        boolean[] isUsedSceneId = new boolean[5];
        Arrays.fill(isUsedSceneId, false);
        for (BltcScene scene : mScene) {

            int idx = scene.sceneId - 1;
            if (idx < 0) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Illegal scene id=" + scene.sceneId);
                continue;
            }
            isUsedSceneId[idx] = true;
        }

        for (int i = 0; i < isUsedSceneId.length; ++i) {
            if (!isUsedSceneId[i]) {
                return i + 1;
            }
        }

        return -1;
    }

    public String getDefaultSceneName(int meshID) {

        // Appends meshID minus one to the resource string, so mesh 3 gets the default name
        // followed by 2.
        return BltcUtil.getStringResource(R.string.scene_default_scene_name) + (meshID - 1);
    }

    /**
     * 建立場景
     */
    public BltcScene createScene(NodeItem item, String name) {
        BltcScene scene = new BltcScene();
        scene.name = name;
        scene.ownerId = item.meshId;
        // Can be -1 when the owner already has five scenes; id simply copies whatever sceneId
        // gets.
        scene.sceneId = getFreeSceneId(item.meshId);
        scene.id = scene.sceneId;
        scene.color = item.color;
        scene.brightness = item.brightness;
        scene.colorTemperature = item.ct;
        scene.mode = item.mode;
        scene.cycleTime = item.cycleTime;
        return scene;
    }

    /**
     * 更新場景資訊
     */
    public boolean updateScene(NodeItem item, String name) {
        // Matches on the node's mesh id, while updateGroupScene matches on the group id; both
        // search the same owner id space.
        BltcScene scene = getSceneByName(item.meshId, name);
        if (scene == null)
            return false;

        scene.color = item.color;
        scene.brightness = item.brightness;
        scene.colorTemperature = item.ct;
        scene.mode = item.mode;
        scene.cycleTime = item.cycleTime;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "update scene.colorTemperature=" + scene.colorTemperature + "scene.brightness=" + scene.brightness);
        return true;
    }

    /**
     * 更新群組場景資訊
     */
    public boolean updateGroupScene(GroupItem item, String name) {
        BltcScene scene = getSceneByName(item.groupId, name);
        if (scene == null)
            return false;

        scene.color = item.color;
        scene.brightness = item.brightness;
        scene.colorTemperature = item.ct;
        scene.mode = item.mode;
        scene.cycleTime = item.cycleTime;

        ShowMessenge.DbgLog(getClass().getSimpleName(), "update scene.colorTemperature=" + scene.colorTemperature + "scene.brightness=" + scene.brightness);
        return true;
    }

    /**
     * 變更場景名稱
     */
    public boolean rename(NodeItem item, String oldName, String newName) {
        BltcScene scene = getSceneByName(item.meshId, oldName);
        if (scene == null)
            return false;

        scene.name = newName;
        return true;
    }

    /**
     * 變更群組場景名稱
     */
    public boolean renameGroup(GroupItem item, String oldName, String newName) {
        BltcScene scene = getSceneByName(item.groupId, oldName);
        if (scene == null)
            return false;

        scene.name = newName;
        return true;
    }

    /* create a night scene */
    public BltcScene createNightScene(int MeshOrGroupId) {
        BltcScene scene = new BltcScene();
        scene.name = "Night";
        scene.ownerId = MeshOrGroupId;
        // Owners below 0x8000 are single LED meshes and get id 0. A group id gets ((id - 0x8000) *
        // 8) + 1, so 0x8002 gives 2 * 8 + 1 = 17.
        if (MeshOrGroupId < 0x8000) { // LED 方塊
            scene.id = 0x00;
        } else {
            scene.id = ((MeshOrGroupId - 0x8000) * 8) + 1;
        }
        // Fixed night settings: brightness 5, color 0x808080, mode 1 and no cycle time.
        scene.brightness = 5;
        scene.colorTemperature = 0;
        scene.color = 0x808080;
        scene.mode = 1;
        scene.cycleTime = 0;

        return scene;
    }

}
