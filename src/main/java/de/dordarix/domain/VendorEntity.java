/*
 * Holds a device vendor's id, name, description, url and logo path, all fixed at construction.
 * Identity rests on the id alone: equals and hashCode both use only the id. So two instances with
 * the same id but different names count as the same key in sets and maps.
 */
package de.dordarix.domain;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * The vendor of a device. Two vendors are equal when their vendor ids are.
 */
public class VendorEntity {

    private final int id;
    private final String name;
    private final String description;
    private final String url;
    private final Path logoPath;

    public VendorEntity(int id, String name, String description, String url, Path logoPath) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.url = url;
        this.logoPath = logoPath;
    }

    public int getId() {
        return id;
    }

    /**
     * Any of the text fields and the logo path may be null at construction, and each getter wraps
     * it in an Optional.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public Optional<String> getUrl() {
        return Optional.ofNullable(url);
    }

    /**
     * @return the logo, relative to the IODD's folder.
     */
    public Optional<Path> getLogoPath() {
        return Optional.ofNullable(logoPath);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VendorEntity && ((VendorEntity) obj).id == id;
    }

    @Override
    public String toString() {
        // A null name is printed as the text "null" rather than causing a failure.
        return String.format("VendorEntity{id=%d,name=%s}", id, Objects.toString(name));
    }
}
