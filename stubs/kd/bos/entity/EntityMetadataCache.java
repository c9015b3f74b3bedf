/*
 * Stand-in for the host platform: the entity types, read on first use from the plain schema files
 * under schema/ on the class path, one file per entity. A line is "key | kind | target, combo items
 * or entry key field | default | display name"; an entry's fields are keyed "entry.field". Other
 * lines: "type | basedata", "records | entity" (shares that entity's records), "panels | a,b" (the
 * form's attachment panels) and "include | entity" (that entity's lines).
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;

/**
 * Entity types here are built from text files at /schema/<entity>.txt on the class path and kept
 * for the life of the process, unlike the platform, which takes them from its deployed form and
 * entity metadata.
 */
public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        List<String[]> lines = read(entityName);
        boolean basedata = lines.stream().anyMatch(l -> "@type".equals(l[0]) && "basedata".equals(l[1]));
        type = basedata ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        TYPES.put(entityName, type);
        type.addProperty(new DynamicProperty("id", null, Long.class));
        for (String[] line : lines) {
            if ("@records".equals(line[0])) {
                type.setRecordsEntity(line[1]);
            } else if ("@panels".equals(line[0])) {
                type.getAttachmentPanels().addAll(Arrays.asList(line[1].split(",")));
            } else if (!"@type".equals(line[0])) {
                addField(type, line);
            }
        }
        return type;
    }

    private static void addField(MainEntityType type, String[] line) {
        int dot = line[0].indexOf('.');
        DynamicObjectType owner = dot < 0 ? type : type.getAllEntities().get(line[0].substring(0, dot));
        String key = line[0].substring(dot + 1);
        String arg = line[2];
        LocaleString name = line[4].isEmpty() ? null : new LocaleString(line[4]);
        DynamicProperty property;
        switch (line[1]) {
            case "text": property = new TextProp(key, name); break;
            case "picture": property = new PictureProp(key, name); break;
            case "mltext": property = new MuliLangTextProp(key, name); break;
            case "decimal": property = new DecimalProp(key, name); break;
            case "date": property = new DateTimeProp(key, name); break;
            case "boolean": property = new BooleanProp(key, name); break;
            case "long": property = new DynamicProperty(key, name, Long.class); break;
            case "admindiv": property = new AdminDivisionProp(key, name); break;
            case "combo": property = new ComboProp(key, name, items(arg), line[3]); break;
            case "mulcombo": property = new MulComboProp(key, name, items(arg), line[3]); break;
            case "basedata": property = new BasedataProp(key, name, arg); break;
            case "assistant": property = new AssistantProp(key, name, arg); break;
            case "mulbasedata": property = new MulBasedataProp(key, name, arg); break;
            case "attachment": property = new AttachmentProp(key, name); break;
            case "entry":
                EntryType entryType = new EntryType(key);
                entryType.addProperty(new DynamicProperty("id", null, Long.class));
                entryType.addProperty(new DynamicProperty("seq", null, Integer.class));
                type.getAllEntities().put(key, entryType);
                property = new EntryProp(key, name, entryType, arg.isEmpty() ? null : arg);
                break;
            default: throw new IllegalStateException("unknown kind " + line[1] + " in " + type.getName());
        }
        owner.addProperty(property);
        if (property instanceof BasedataProp) {
            owner.addProperty(DynamicProperty.companionOf(property));
        }
    }

    private static List<ValueMapItem> items(String arg) {
        List<ValueMapItem> items = new ArrayList<>();
        for (String item : arg.split(";")) {
            String[] valueName = item.split(":", 2);
            items.add(new ValueMapItem(valueName[0], valueName[1]));
        }
        return items;
    }

    private static List<String[]> read(String entityName) {
        List<String[]> lines = new ArrayList<>();
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + entityName + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("no schema for entity " + entityName);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String text;
            while ((text = reader.readLine()) != null) {
                if (text.trim().isEmpty() || text.startsWith("#")) {
                    continue;
                }
                String[] columns = text.split("\\|", -1);
                String[] line = Arrays.copyOf(columns, 5);
                for (int i = 0; i < line.length; i++) {
                    line[i] = line[i] == null ? "" : line[i].trim();
                }
                if (columns.length == 2) {
                    line[0] = "@" + line[0];
                }
                if ("@include".equals(line[0])) {
                    lines.addAll(read(line[1]));
                } else {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
