package mellevex.dicom;

/**
 * A DICOM tag (group, element). toString gives "gggg,eeee" in lower-case hex, the form dcmtk
 * tools take.
 */
public class DicomTag {
	private final int group;
	private final int element;

	public DicomTag(int group, int element) {
		this.group = group;
		this.element = element;
	}

	@Override
	public String toString() {
		return String.format("%04x,%04x", group, element);
	}
}
