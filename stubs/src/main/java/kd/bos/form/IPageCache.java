/* Host stand-in: a form's page cache; the project only passes it on. */
package kd.bos.form;

public interface IPageCache {
}
