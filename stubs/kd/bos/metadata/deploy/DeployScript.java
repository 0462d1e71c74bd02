package kd.bos.metadata.deploy;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a deployed script file, whose "Scripts" rows each hold a
 * script's fields. Its format is written at the top of DcxmlSerializer.
 */
public class DeployScript {

	private final List<DynamicObject> scripts;

	private DeployScript(List<DynamicObject> scripts) {
		this.scripts = scripts;
	}

	public static Function<Map<String, List<DynamicObject>>, Object> getDCBinder() {
		return collections -> new DeployScript(collections.get("Scripts"));
	}

	public List<DynamicObject> getScripts() {
		return scripts;
	}
}
