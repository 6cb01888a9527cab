/*
 * Plain error record for ErrorDetails that returns the category, description and arguments given
 * at construction, with a fixed code of -1 and a null domain; AdError overrides the domain.
 */
package ads.mediation.core;

public class MediationError  implements ErrorDetails
{

    public MediationError(Enum<?> errorCategory, String description, Object... errorArguments) {
        _errorCategory = errorCategory;
        _description = description;
        _errorArguments = errorArguments;
    }

    @Override
    public int getCode() {
        return -1;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public String getDomain() {
        return null;
    }

    @Override
    public Object[] getErrorArguments() {
        return _errorArguments;
    }

    @Override
    public Enum<?> getErrorCategory() {
        return _errorCategory;
    }

    public String _description;
    public Object[] _errorArguments;
    public Enum<?> _errorCategory;
}
